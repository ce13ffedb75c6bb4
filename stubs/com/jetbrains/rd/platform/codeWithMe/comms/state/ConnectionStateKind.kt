// Stand-in for the JetBrains Client's connection states: only the two this plug-in handles.
package com.jetbrains.rd.platform.codeWithMe.comms.state

import com.intellij.platform.split.connection.ConnectionDeclineReason

sealed interface ConnectionStateKind {
  data class Declined(val reason: ConnectionDeclineReason) : ConnectionStateKind

  data class Terminated(val exitCode: Int, val message: String?) : ConnectionStateKind
}
