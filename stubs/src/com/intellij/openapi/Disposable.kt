// Stand-in for the IntelliJ Platform: Disposable, written from the plugin's callers.
package com.intellij.openapi

/** Something to release; see [com.intellij.openapi.util.Disposer] for parent/child disposal. */
fun interface Disposable {
    fun dispose()
}
