// Stand-in for the IntelliJ Platform: cancellation, written from the plugin's callers.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

class ProcessCanceledException(cause: Throwable? = null) : RuntimeException(cause)

/** Runs [action] in a coroutine, blocking the calling thread until it is done. */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
