/*
 * Delegates to ExportLineEditPaceActionCreateScratchFileClosure with its own timestamp, project
 * and content plus the label "uncommitted-authorship", running it in the caller's coroutine scope.
 */
package com.intellij.code.provenance.dev.actions

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

internal class ExportUncommittedAuthorshipActionCreateScratchFileClosure(
  private val timestamp: Long,
  private val project: Project,
  private val content: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) =
    ExportLineEditPaceActionCreateScratchFileClosure(timestamp, project, content, "uncommitted-authorship").invoke(scope)
}
