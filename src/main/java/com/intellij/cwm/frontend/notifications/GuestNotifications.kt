/*
 * Shows one error dialog for each guest-facing connection outcome and then runs an optional close
 * callback. Each public method passes a key suffix. show builds dialog.title.<suffix> and
 * dialog.message.<suffix> from it and looks both up in CodeWithMeCommonBundle, so a new dialog
 * needs both keys in the bundle.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.ui.Messages

internal object GuestNotifications {
  fun showGuestLimitReachedDialog(onClose: (() -> Unit)? = null) = show("guest.limit.reached", null, onClose)

  fun showNoRetriesLeftDialog(onClose: (() -> Unit)? = null) = show("no.retries.left", null, onClose)

  fun showSessionNotFoundDialog(message: String, onClose: (() -> Unit)?) = show("session.not.found", message, onClose)

  fun showCwmConnectionDeclinedDialog(message: String?, onClose: (() -> Unit)? = null) =
    show("connection.declined", message, onClose)

  fun showFreeSessionEndedDialog(onClose: (() -> Unit)? = null) = show("free.session.ended", null, onClose)

  fun showKickedByHostDialog(onClose: (() -> Unit)? = null) = show("kicked.by.host", null, onClose)

  fun showSessionEndedByHostDialog(message: String?, onClose: (() -> Unit)? = null) =
    show("session.ended.by.host", message, onClose)

  fun showCwmHostExitingDialog(message: String?, onClose: (() -> Unit)? = null) = show("host.exiting", message, onClose)

  /**
   * The message here is non-null, so the default dialog.message.error text is never shown through
   * this method.
   */
  fun showCwmErrorDialog(message: String, onClose: (() -> Unit)? = null) = show("error", message, onClose)

  // the message passed in is the dialog's text; without one, the bundle's default text stands
  private fun show(key: String, message: String?, onClose: (() -> Unit)?) {
    // The title key is always looked up. A missing key throws before onClose runs, and onClose
    // runs only after the dialog call returns.
    Messages.showErrorDialog(message ?: CodeWithMeCommonBundle.message("dialog.message.$key"),
                             CodeWithMeCommonBundle.message("dialog.title.$key"))
    onClose?.invoke()
  }
}
