/*
 * Wraps an exit code and a message as a suspend function that passes them to
 * CwmConnectionState.processConnectionCode.
 */
package com.intellij.cwm.connection.frontend.split

import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.CoroutineScope

// The body that CwmConnectionState.handleTerminalState runs on the UI thread.
internal class ProcessTerminalState(
  private val state: CwmConnectionState,
  private val exitCode: Int,
  private val message: String?,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // An exit code that matches no ConnectionCode value makes first throw NoSuchElementException.
    state.processConnectionCode(ConnectionCode.entries.first { it.value == exitCode }, message)
  }
}
