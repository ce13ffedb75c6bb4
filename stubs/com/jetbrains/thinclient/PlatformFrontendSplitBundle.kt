// Stand-in for the JetBrains Client's message bundle, read from messages/PlatformFrontendSplitBundle.properties.
package com.jetbrains.thinclient

import java.util.ResourceBundle

object PlatformFrontendSplitBundle {
  @JvmStatic
  fun message(key: String): String = ResourceBundle.getBundle("messages.PlatformFrontendSplitBundle").getString(key)
}
