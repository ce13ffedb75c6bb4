/*
 * Declares a marker interface with no members.
 */
package com.intellij.cwm.connection.frontend.split.handler

interface LobbyConnectionHandler
