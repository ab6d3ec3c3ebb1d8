// Stand-in for the IntelliJ Platform: the application, its dispatchers and read/write actions, written from the plugin's callers.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers

interface Application : ComponentManager {
    /** True when the system property `idea.is.unit.test` is "true". */
    val isUnitTestMode: Boolean
}

object ApplicationManager {
    private val application = object : ComponentManagerImpl(), Application {
        override val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test") == "true"
    }

    fun getApplication(): Application = application
}

/** Swing's event dispatch thread. */
val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Main

val Dispatchers.UI: CoroutineContext get() = Dispatchers.Main

suspend fun <T> readAction(block: () -> T): T = block()

suspend fun <T> writeAction(block: () -> T): T = block()

class ModalityState private constructor() {
    companion object {
        private val ANY = ModalityState()

        fun any(): ModalityState = ANY
    }
}

fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
