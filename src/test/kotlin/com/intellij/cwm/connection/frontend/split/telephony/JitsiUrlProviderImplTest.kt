/*
 * Checks that JitsiUrlProviderImpl returns the room URL held in ThinClientInfo.connectionData when
 * called, or null when that URL is null. It also checks that the lobby handlers hold exactly one
 * entry, which is null.
 */
package com.intellij.cwm.connection.frontend.split.telephony

import com.jetbrains.thinclient.connection.ConnectionData
import com.jetbrains.thinclient.connection.ThinClientInfo
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class JitsiUrlProviderImplTest {
  @Test
  fun `gives the session's Jitsi room and keeps one empty lobby slot`() {
    ThinClientInfo.connectionData = ConnectionData("https://meet.example.org/room-1")
    assertEquals("https://meet.example.org/room-1", JitsiUrlProviderImpl().getJitsiUrl())
    // A new instance created after connectionData changes reads the new value.
    ThinClientInfo.connectionData = ConnectionData(null)
    assertNull(JitsiUrlProviderImpl().getJitsiUrl())
    assertEquals(listOf(null), JitsiUrlProviderImpl.getLobbyConnectionHandlers()?.toList())
  }
}
