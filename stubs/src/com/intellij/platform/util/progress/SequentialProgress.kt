// Stand-in for the IntelliJ Platform: sequential progress reporting, written from the plugin's callers.
package com.intellij.platform.util.progress

/** Steps of a work of [size] parts; the stand-in reports nothing and runs each step. */
class SequentialProgressReporter internal constructor(val size: Int) {
    suspend fun <T> nextStep(endFraction: Int, text: String? = null, action: suspend () -> T): T = action()
}

suspend fun <T> reportSequentialProgress(size: Int, action: suspend (reporter: SequentialProgressReporter) -> T): T =
    action(SequentialProgressReporter(size))
