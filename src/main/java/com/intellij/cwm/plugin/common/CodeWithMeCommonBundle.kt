/*
 * Reads texts by key from the messages.CodeWithMeCommonBundle resource bundle.
 */
package com.intellij.cwm.plugin.common

import java.util.ResourceBundle

object CodeWithMeCommonBundle {
  @JvmStatic
  fun message(key: String): String = ResourceBundle.getBundle("messages.CodeWithMeCommonBundle").getString(key)
}
