/*
 * Exports the authorship of all uncommitted changes as a report in a new scratch file. Clicking
 * launches a coroutine in the provenance event scope, which flushes pending changes, computes
 * authorship per change, filters, builds the report and then creates the scratch file on the EDT.
 * The time taken at click is reused as the report's end time and as the scratch file's timestamp.
 */
package com.intellij.code.provenance.dev.actions

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.blame.SourceAuthorshipProvider
import com.intellij.code.provenance.core.events.ProvenanceEvents
import com.intellij.code.provenance.core.events.utils.retrieveContent
import com.intellij.code.provenance.dev.ProvenanceDevRegistry
import com.intellij.code.provenance.dev.report.buildAuthorshipReport
import com.intellij.code.provenance.dev.report.flushChanges
import com.intellij.code.provenance.info.ChangedAuthorshipInfo
import com.intellij.ide.scratch.ScratchUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Clock
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExportUncommittedAuthorshipAction : AnAction(), DumbAware {

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update runs on a background thread, where it reads the registry flags.
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Taken before launching, so the report reflects the moment of the click, not when the
    // coroutine gets to run.
    val now = Clock.getTime()

    ProvenanceEvents.getInstance(project).scope.launch {
      // Awaited before the change list is read, so the computation starts only once the flush has
      // finished.
      flushChanges(project)
      val authorshipInfo = computeUncommittedAuthorship(project)
      exportAuthorshipToScratch(project, authorshipInfo, now)
    }
  }

  suspend fun computeUncommittedAuthorship(project: Project): List<ChangedAuthorshipInfo> {
    val changeListManager = ChangeListManager.getInstance(project)
    val authorshipProvider = SourceAuthorshipProvider.getInstance(project)
    // Only file contents are gathered under the read lock. The authorship computation runs after
    // the read action ends.
    val changeDataList = readAction {
      changeListManager.allChanges.mapNotNull { change ->
        val beforeRevision = change.beforeRevision
        // Deleted files (no after revision), changes without a VirtualFile and unreadable
        // after-content are skipped. A new file has a null before revision and is compared against
        // "".
        val afterRevision = change.afterRevision ?: return@mapNotNull null
        val virtualFile = afterRevision.file.virtualFile ?: return@mapNotNull null

        // a missing or unreadable before-revision counts as an empty file
        val beforeContent = beforeRevision?.retrieveContent(virtualFile) ?: ""
        val afterContent = afterRevision.retrieveContent(virtualFile) ?: return@mapNotNull null

        ChangeData(
          beforeContent,
          afterContent,
          virtualFile,
          change.virtualFile?.path,
        )
      }
    }

    // Cancellation is rethrown so the coroutine stops. Any other failure is logged with the path
    // and drops only that change. Results with no lines are removed.
    return changeDataList.mapNotNull { (beforeContent, afterContent, virtualFile, path) ->
      try {
        authorshipProvider.computeAuthorshipInfo(beforeContent, afterContent, virtualFile)
      }
      catch (pce: ProcessCanceledException) {
        throw pce
      }
      catch (e: Exception) {
        LOG.warn("Failed to compute authorship for change: $path", e)
        null
      }
    }.filter { it.lines.isNotEmpty() }
  }

  suspend fun exportAuthorshipToScratch(project: Project, authorshipInfo: List<ChangedAuthorshipInfo>, now: Long) {
    // Scratch files, including earlier reports, are left out of the report.
    val authorshipInfo = authorshipInfo.filterNot { ScratchUtil.isScratch(it.virtualFile) }
    val content = buildAuthorshipReport(
      authorshipInfo,
      0, now,
      "Code Authorship Report - Uncommitted Changes",
      "Analysis of uncommitted changes in working directory"
    )

    createScratchFile(project, content, now)
  }

  private suspend fun createScratchFile(project: Project, content: String, timestamp: Long) {
    // The closure creates the file on the EDT with the given timestamp, project and content.
    withContext(Dispatchers.EDT, ExportUncommittedAuthorshipActionCreateScratchFileClosure(timestamp, project, content))
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    // Hidden unless there is a project and both provenance flags are on.
    e.presentation.isEnabledAndVisible = project != null && ProvenanceRegistry.isProvenanceEnabled() && ProvenanceDevRegistry.enabledDevActions
  }

  /**
   * Carries the contents out of the read action. The path may be null and is used only in the
   * failure log.
   */
  private data class ChangeData(
    val beforeContent: CharSequence, val afterContent: CharSequence, val virtualFile: VirtualFile, val path: String?,
  )
}
