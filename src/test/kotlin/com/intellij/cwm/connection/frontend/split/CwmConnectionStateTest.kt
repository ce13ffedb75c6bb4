/*
 * Tests CwmConnectionState by running state changes in a new coroutine scope while stdout is
 * captured. Messages.showErrorDialog prints each dialog as one "title: message" line. The expected
 * lines are built from the same bundle keys instead of literal texts, so a text change in the
 * bundles does not break the tests. The cases cover a decline that becomes a termination,
 * terminations with and without a host message, codes that must fail, and the event-thread check
 * in processConnectionCode.
 */
package com.intellij.cwm.connection.frontend.split

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Declined
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Terminated
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.exception.UnableToConnectException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class CwmConnectionStateTest {
  // runs the block on a new state for client guest-1 and gives the dialog lines it printed
  private fun dialogs(block: suspend CwmConnectionState.() -> Unit): List<String> {
    // The fourth test expects this id inside the failure message, so it is fixed before each run.
    ClientSessionsUtil.localClientId = "guest-1"
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // Autoflush writes each println straight into the buffer. The finally block restores stdout
    // even when an assertion inside the block throws.
    System.setOut(PrintStream(out, true))
    try {
      runBlocking { CwmConnectionState(this).block() }
    }
    finally {
      System.setOut(stdout)
    }
    // Each println ends with a line break, which leaves one trailing empty string: "T: m\n" splits
    // to ["T: m", ""] and then becomes ["T: m"]. With no output, [""] becomes an empty list, which
    // the last test relies on.
    return out.toString().lines().dropLast(1)
  }

  private fun common(key: String) = CodeWithMeCommonBundle.message(key)

  @Test
  fun `a decline ends the connection with the reason's code and message and shows its dialog`() {
    val reason = ConnectionDeclineReason.GuestLimitReached
    val lines = dialogs {
      set(Declined(reason))
      val message = UnableToConnectException.Declined(reason).userVisibleMessage
      // After set(Declined) the stored state is a Terminated carrying GUEST_LIMIT_REACHED's value
      // (4) and the exception's visible text, so handling a decline replaces the state.
      assertEquals(Terminated(ConnectionCode.GUEST_LIMIT_REACHED.value, message), state)
    }
    // There is exactly one line, and it uses the bundle's default text instead of the exception
    // text.
    assertEquals(listOf(common("dialog.title.guest.limit.reached") + ": " + common("dialog.message.guest.limit.reached")), lines)
  }

  @Test
  fun `a termination shows its dialog with the host's message`() {
    val lines = dialogs { set(Terminated(ConnectionCode.HOST_SESSION_ENDED.value, "Bye")) }
    // The host's message "Bye" replaces the default message text under the session-ended title.
    assertEquals(listOf(common("dialog.title.session.ended.by.host") + ": Bye"), lines)
  }

  @Test
  fun `codes without a message show the default texts`() {
    val lines = dialogs {
      set(Terminated(ConnectionCode.UNEXPECTED_ERROR.value, null))
      set(Terminated(ConnectionCode.TWO_CLIENTS_DIFFERENT_NEW_UI.value, null))
    }
    // UNEXPECTED_ERROR takes its text from error.connection.unexpected instead of
    // dialog.message.error. The new-UI code takes both title and text from
    // PlatformFrontendSplitBundle.
    assertEquals(listOf(common("dialog.title.error") + ": " + common("error.connection.unexpected"),
                        PlatformFrontendSplitBundle.message("dialog.title.two.clients.different.new.ui") + ": " +
                        PlatformFrontendSplitBundle.message("message.two.clients.different.new.ui")), lines)
  }

  @Test
  fun `a missing session message and a code with no branch fail`() {
    dialogs {
      // A session-not-found code without a message is rejected with IllegalArgumentException
      // instead of showing a dialog.
      val notFound = assertFailsWith<IllegalArgumentException> { set(Terminated(ConnectionCode.SESSION_NOT_FOUND.value, null)) }
      assertEquals("Session not found: message is required", notFound.message)
      // The failure text starts with the state's name, which contains the client id set in
      // dialogs, and ends with the code's enum name.
      val other = assertFailsWith<IllegalStateException> { set(Declined(ConnectionDeclineReason.OtherControllerLaunched)) }
      assertEquals("CwmConnectionState for guest-1: unexpected connection code: OTHER_CONTROLLER_LAUNCHED", other.message)
    }
  }

  @Test
  fun `a user cancel closes without a dialog, and only on the event thread`() {
    var closed = false
    val lines = dialogs {
      // On the event thread a user cancel runs the close callback and prints no dialog.
      withContext(Dispatchers.EDT) { processConnectionCode(ConnectionCode.USER_CANCELED, null) { closed = true } }
      // The same call from the runBlocking thread fails the event-thread check; the callback
      // argument is optional.
      assertFailsWith<IllegalStateException> { processConnectionCode(ConnectionCode.USER_CANCELED, null) }
    }
    assertTrue(closed)
    assertEquals(emptyList(), lines)
  }
}
