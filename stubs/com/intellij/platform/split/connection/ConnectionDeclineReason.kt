// Stand-in for the IntelliJ Platform's reasons why a host declines a guest.
package com.intellij.platform.split.connection

enum class ConnectionDeclineReason {
  UserDeclined,
  GuestLimitReached,
  OtherControllerLaunched,
  HostExit,
}
