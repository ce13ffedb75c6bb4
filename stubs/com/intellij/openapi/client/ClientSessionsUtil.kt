// Stand-in for the IntelliJ Platform's client sessions: one local session whose client id the host sets.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

class ClientId(val value: String)

class ClientAppSession(val clientId: ClientId)

object ClientSessionsUtil {
  // the local client's id, set by the host
  var localClientId: String = "Host"

  fun getCurrentSession(application: Application): ClientAppSession = ClientAppSession(ClientId(localClientId))
}
