/*
 * Registers the dev provenance tool window, which is shown only while both the provenance and
 * dev-module registry flags are on, and fills it with one ProvenancePanel tab.
 */
package com.intellij.code.provenance.dev.view

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.dev.ProvenanceDevRegistry
import com.intellij.code.provenance.dev.view.components.ProvenancePanel
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/**
 * A factory to create a tool window tab
 */
class ProvenanceToolWindowFactory : ToolWindowFactory, DumbAware {

    /**
     * Always applicable, so availability rests on shouldBeAvailable.
     */
    override suspend fun isApplicableAsync(project: Project) = true

    override fun shouldBeAvailable(project: Project): Boolean
        = ProvenanceRegistry.isProvenanceEnabled() && ProvenanceDevRegistry.enabledDevModule

    /**
     * Creates tool window content holding a [ProvenancePanel]
     */
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // The panel receives both the project and the tool window that holds it.
        val panel = ProvenancePanel(project, toolWindow)
        val contentManager = toolWindow.contentManager
        // The tab has an empty title and is not lockable.
        val content = ContentFactory.getInstance().createContent(panel, "", false)
        contentManager.addContent(content)
    }
}
