// Stand-in for the IntelliJ Platform: Clock and NlsSafe, written from the plugin's callers.
package com.intellij.openapi.util

object Clock {
    fun getTime(): Long = System.currentTimeMillis()
}

/** Marks a string that needs no translation. */
annotation class NlsSafe
