// Stand-in for the IntelliJ Platform: background progress, written from the plugin's callers.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Runs [action]; the stand-in shows no progress. */
suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
    coroutineScope(action)
