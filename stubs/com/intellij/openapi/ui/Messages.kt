// Stand-in for the IntelliJ Platform's message dialogs: prints a dialog as one line instead of showing a window.
package com.intellij.openapi.ui

object Messages {
  @JvmStatic
  fun showErrorDialog(message: String, title: String) {
    println("$title: $message")
  }
}
