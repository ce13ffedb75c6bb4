// Stand-in for the IntelliJ Platform's application and EDT dispatcher: only the members this plug-in calls.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class Application

// The UI thread: here the AWT event dispatch thread.
val Dispatchers.EDT: CoroutineDispatcher
  get() = Dispatchers.Swing

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()

    fun any(): ModalityState = ANY
  }
}

private class ModalityElement(val modality: ModalityState) : AbstractCoroutineContextElement(ModalityElement) {
  companion object Key : CoroutineContext.Key<ModalityElement>
}

fun ModalityState.asContextElement(): CoroutineContext.Element = ModalityElement(this)
