// Stand-in for the JetBrains Client's connection state holder.
package com.jetbrains.thinclient.connection.state

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope

abstract class IdeConnectionState(cs: CoroutineScope) {
  abstract val name: String

  var state: ConnectionStateKind? = null
    private set

  protected abstract suspend fun handleStateChange(state: ConnectionStateKind)

  suspend fun set(state: ConnectionStateKind) {
    this.state = state
    handleStateChange(state)
  }
}
