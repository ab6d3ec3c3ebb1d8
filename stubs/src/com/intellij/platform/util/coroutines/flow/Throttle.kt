// Stand-in for the IntelliJ Platform: Flow.throttle, written from the plugin's callers.
package com.intellij.platform.util.coroutines.flow

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.transform

/** The first value at once, then at most one value per [timeMs], the latest. */
fun <T> Flow<T>.throttle(timeMs: Long): Flow<T> = conflate().transform {
    emit(it)
    delay(timeMs)
}
