// Stand-in for the IntelliJ Platform: tool windows and their factories, written from the plugin's callers.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager

interface ToolWindow {
    val id: String
    val contentManager: ContentManager
}

/** The stand-in IDE's tool window; its contents are disposed with the [project]. */
class ToolWindowImpl(override val id: String, val project: Project) : ToolWindow {
    override val contentManager = ContentManager().also { Disposer.register(project, it) }
}

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

    fun shouldBeAvailable(project: Project): Boolean = true

    suspend fun isApplicableAsync(project: Project): Boolean = true
}
