/*
 * Gives the Jitsi room URL from the thin client's connection data, and keeps a process-wide,
 * mutable array of lobby connection handlers in the companion object, starting with one empty
 * slot.
 */
package com.intellij.cwm.connection.frontend.split.telephony

import com.intellij.cwm.connection.frontend.split.handler.LobbyConnectionHandler
import com.intellij.cwm.frontend.telephony.JitsiUrlProvider
import com.jetbrains.thinclient.connection.ThinClientInfo

class JitsiUrlProviderImpl : JitsiUrlProvider {
  /**
   * Reads connection data on every call, so the latest room URL is returned.
   */
  override fun getJitsiUrl(): String? = ThinClientInfo.connectionData.jitsiRoomUrl

  companion object {
    private var lobbyHandlers: Array<LobbyConnectionHandler?>? = null

    // Makes sure the shared handler slot exists once the class is loaded.
    init {
      if (getLobbyConnectionHandlers() == null) {
        setLobbyConnectionHandlers(arrayOfNulls(1))
      }
    }

    @JvmStatic
    fun setLobbyConnectionHandlers(handlers: Array<LobbyConnectionHandler?>?) {
      // Stores the given array reference itself; passing null clears it.
      lobbyHandlers = handlers
    }

    @JvmStatic
    fun getLobbyConnectionHandlers(): Array<LobbyConnectionHandler?>? = lobbyHandlers
  }
}
