// Example: does the JetBrains Client's part for this plug-in. It sets up the session from the arguments,
// then feeds CwmConnectionState the connection's states in turn.
// Usage: [--client ID] [--jitsi URL] (declined:REASON | terminated:CODE[:message])...
package com.intellij.cwm.example

import com.intellij.cwm.connection.frontend.split.CwmConnectionState
import com.intellij.cwm.connection.frontend.split.telephony.JitsiUrlProviderImpl
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.ConnectionData
import com.jetbrains.thinclient.connection.ThinClientInfo
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  var jitsiRoomUrl: String? = null
  val states = mutableListOf<String>()
  // The loop and the flag branches share one iterator, so rest.next() takes the value after a flag
  // and the loop skips it; a flag given as the last argument makes next() throw
  // NoSuchElementException.
  val rest = args.iterator()
  for (arg in rest) {
    when (arg) {
      "--client" -> ClientSessionsUtil.localClientId = rest.next()
      "--jitsi" -> jitsiRoomUrl = rest.next()
      else -> states += arg
    }
  }
  // JitsiUrlProviderImpl returns the room URL stored in connectionData, so this assignment must
  // come before the print below.
  ThinClientInfo.connectionData = ConnectionData(jitsiRoomUrl)
  println("Jitsi room: ${JitsiUrlProviderImpl().getJitsiUrl()}")
  println("Lobby handler slots: ${JitsiUrlProviderImpl.getLobbyConnectionHandlers()?.size}")
  runBlocking {
    val connectionState = CwmConnectionState(this)
    println(connectionState.name)
    for (state in states) {
      // A bad argument or a failing state change only prints its error, and the remaining states
      // still run in order.
      try {
        connectionState.set(parseState(state))
      }
      catch (e: Exception) {
        println("error: ${e.message}")
      }
    }
  }
}

private fun parseState(arg: String): ConnectionStateKind {
  // The limit of 3 keeps colons inside the message, so "terminated:HOST_EXIT:a:b" gives the
  // message "a:b". "terminated:HOST_EXIT" gives a null message through getOrNull, and a bare
  // "declined" fails on parts[1] in the loop above.
  val parts = arg.split(":", limit = 3)
  return when (parts[0]) {
    "declined" -> ConnectionStateKind.Declined(ConnectionDeclineReason.valueOf(parts[1]))
    "terminated" -> ConnectionStateKind.Terminated(ConnectionCode.valueOf(parts[1]).value, parts.getOrNull(2))
    else -> error("not a connection state: $arg")
  }
}
