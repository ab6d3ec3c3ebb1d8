/*
 * Flushes pending changes, has the action compute line edit pace for every file in the project,
 * then has it export the results to a scratch file stamped with the given time.
 */
package com.intellij.code.provenance.dev.actions

import com.intellij.code.provenance.dev.report.flushChanges
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

internal class ExportLineEditPaceActionActionPerformedClosure(
  private val project: Project,
  private val action: ExportLineEditPaceAction,
  private val now: Long,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Runs before the computation, so the pace is computed after pending changes are flushed.
    flushChanges(project)
    val filePaceInfos = action.computeAllLineEditPace(project)
    action.exportLineEditPaceToScratch(project, filePaceInfos, now)
  }
}
