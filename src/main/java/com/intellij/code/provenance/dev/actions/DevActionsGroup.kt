/*
 * Shows the dev actions menu group only when there is a project, provenance is enabled and the
 * dev-module registry flag is on.
 */
package com.intellij.code.provenance.dev.actions

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.dev.ProvenanceDevRegistry
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup

class DevActionsGroup : DefaultActionGroup() {

  /**
   * Visibility is computed on a background thread instead of the EDT.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null
                                         && ProvenanceRegistry.isProvenanceEnabled()
                                         && ProvenanceDevRegistry.enabledDevModule
  }
}
