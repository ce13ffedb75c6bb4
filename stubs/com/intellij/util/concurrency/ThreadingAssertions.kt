// Stand-in for the IntelliJ Platform's threading assertions.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
  @JvmStatic
  fun assertEventDispatchThread() {
    check(EventQueue.isDispatchThread()) { "Must be called on the event dispatch thread, not on ${Thread.currentThread().name}" }
  }
}
