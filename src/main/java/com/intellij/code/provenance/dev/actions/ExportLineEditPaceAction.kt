/*
 * A developer action that gathers every changed, non-scratch file and computes a per-line edit
 * pace for it with LineEditPaceProvider. It then formats the results as a plain-text report for a
 * scratch file. update shows the action only when there is a project and both provenance registry
 * flags are on. actionPerformed records the click time and launches a coroutine on the
 * ProvenanceEvents scope. The pipeline first snapshots change contents under one read action, then
 * computes pace per file outside it, builds the report with fresh file contents, and finally
 * switches to the EDT with the report text and timestamp.
 */
package com.intellij.code.provenance.dev.actions

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.blame.LineEditPaceProvider
import com.intellij.code.provenance.core.events.ProvenanceEvents
import com.intellij.code.provenance.core.events.utils.retrieveContent
import com.intellij.code.provenance.dev.ProvenanceDevRegistry
import com.intellij.code.provenance.info.LineEditPaceInfo
import com.intellij.ide.scratch.ScratchUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Clock
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vfs.VirtualFile
import git4idea.GitRevisionNumber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Top-level and internal, so this logger is visible to the whole module, not only to this class.
 */
internal val LOG = Logger.getInstance(ExportLineEditPaceAction::class.java)

/**
 * Development action to export line edit pace information for all changed files.
 * 
 * This is a dev action that exports line edit pace data for all files in the changeset,
 * generating a report and writing it to a scratch file.
 */
class ExportLineEditPaceAction : AnAction(), DumbAware {

    // BGT makes update run on a background thread, so the registry checks below do not run on the
    // EDT.
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val project = e.project
        e.presentation.isEnabledAndVisible =
            project != null &&
            ProvenanceRegistry.isProvenanceEnabled() &&
            ProvenanceDevRegistry.enabledDevActions
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // The time is taken at click time and passed on, so it reflects when the user triggered
        // the action rather than when the coroutine runs.
        val timestamp = Clock.getTime()
        ProvenanceEvents.getInstance(project).scope.launch(
            block = ExportLineEditPaceActionActionPerformedClosure(project, this, timestamp)
        )
    }

    internal suspend fun computeAllLineEditPace(project: Project): List<FilePaceInfo> {
        val changeListManager = ChangeListManager.getInstance(project)
        val lineEditPaceProvider = LineEditPaceProvider.getInstance(project)

        // Collect all change data in a single read action
        val changeDataList = readAction {
            // Reading changes and file contents inside the same read action gives a consistent
            // snapshot; the later pace computation then works only on the captured ChangeData.
            val changes = changeListManager.allChanges
            changes.mapNotNull { change ->
                val afterRevision = change.afterRevision ?: return@mapNotNull null
                val virtualFile = afterRevision.file.virtualFile ?: return@mapNotNull null
                
                // Filter out scratch files
                if (ScratchUtil.isScratch(virtualFile)) return@mapNotNull null
                
                // An added file has no before revision, so the original content becomes "" and
                // every line counts as new; a null from retrieveContent also falls back to "".
                val beforeContent = change.beforeRevision?.retrieveContent(virtualFile) ?: ""
                val afterContent = String(virtualFile.contentsToByteArray(), Charsets.UTF_8)
                // Stays 0L when there is no before revision or it is not a GitRevisionNumber.
                val previousCommitTimestamp = change.beforeRevision?.let { rev ->
                    @Suppress("UnstableApiUsage")
                    (rev.revisionNumber as? GitRevisionNumber)?.timestamp?.time
                } ?: 0L
                
                // The nullable path is kept only for the warning message when computing this file
                // fails.
                ChangeData(
                    beforeContent = beforeContent,
                    afterContent = afterContent,
                    virtualFile = virtualFile,
                    previousCommitTimestamp = previousCommitTimestamp,
                    path = change.virtualFile?.path
                )
            }
        }

        // Compute line edit pace for each changed file
        val filePaceInfos = mutableListOf<FilePaceInfo>()
        
        for (change in changeDataList) {
            try {
                // Extract line pace info for all lines
                val lineCount = change.afterContent.lines().size
                // Requests every line, for example "a\nb\n" splits into 3 lines, giving indices
                // {0, 1, 2}; empty content still yields the single index {0}.
                val allLineIndices = (0 until lineCount).toSet()
                
                val lineEditPaceResult = lineEditPaceProvider.computeLineEditPace(
                    virtualFile = change.virtualFile,
                    lineIndices = allLineIndices,
                    newContent = change.afterContent,
                    originalContent = change.beforeContent.toString(),
                    previousCommitTimestamp = change.previousCommitTimestamp
                )
                
                // Collect line pace info from the result map
                val paceInfoList = lineEditPaceResult.v2.values.toList()
                
                filePaceInfos.add(
                    FilePaceInfo(
                        virtualFile = change.virtualFile,
                        paceInfo = paceInfoList
                    )
                )
            } catch (e: ProcessCanceledException) {
                // Cancellation must propagate, so it is rethrown before the generic handler below
                // can swallow it.
                throw e // rethrow ProcessCanceledException
            } catch (e: Exception) {
                // One failing file is logged and left out, so the rest of the report is still
                // produced.
                LOG.warn("Failed to compute line edit pace for change: ${change.path}", e)
            }
        }

        // Files for which the provider returned no line info are dropped, so the report never
        // lists a file with zero lines.
        return filePaceInfos.filter { it.paceInfo.isNotEmpty() }
    }

    internal suspend fun exportLineEditPaceToScratch(
        project: Project, 
        filePaceInfos: List<FilePaceInfo>,
        timestamp: Long,
    ) {
        val exportContent = buildLineEditPaceReport(filePaceInfos)
        createScratchFile(project, exportContent, timestamp)
    }

    private suspend fun buildLineEditPaceReport(filePaceInfos: List<FilePaceInfo>): String {
        val builder = StringBuilder()
        builder.appendLine("Line Edit Pace Report")
        builder.appendLine("=".repeat(80))
        builder.appendLine()
        builder.appendLine("Total Files: ${filePaceInfos.size}")
        builder.appendLine("Generated: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
        builder.appendLine()

        for (filePaceInfo in filePaceInfos) {
            val file = filePaceInfo.virtualFile
            val paceInfo = filePaceInfo.paceInfo
            
            // Get current file content
            val currentContent = readAction {
                String(file.contentsToByteArray(), Charsets.UTF_8)
            }
            val currentLines = currentContent.lines()
            
            builder.appendLine("=".repeat(80))
            builder.appendLine()
            builder.appendLine("File: ${file.path}")
            // This counts pace entries, not the file's actual line count.
            builder.appendLine("Total Lines: ${paceInfo.size}")
            builder.appendLine()
            builder.appendLine("Line Edit Pace Information:")
            builder.appendLine()
            builder.appendLine("Format: Line# | Edit Time | Content")
            builder.appendLine("-".repeat(80))
            builder.appendLine()
            
            // Sum edit time over all lines
            val totalEditTime = paceInfo.sumOf { it.totalEditMillis }
            builder.appendLine("Total Edit Time: ${formatDuration(totalEditTime)}")
            builder.appendLine()
            
            // Display all lines with line content
            for (lineInfo in paceInfo) {
                val lineNumber = lineInfo.index + 1 // Convert to 1-based line number
                val editTime = formatDuration(lineInfo.totalEditMillis)
                // If the file shrank since the pace was computed, an index past the end prints
                // "<empty line>" instead of throwing.
                val lineContent = if (lineInfo.index < currentLines.size) {
                    currentLines[lineInfo.index].take(60) // Show first 60 chars
                } else {
                    "<empty line>"
                }
                // The second column holds "human" or blank, depending on includeInHumanTime; the
                // third holds the formatted edit time.
                builder.append(String.format("%5d | %8s | %12s | %s", 
                    lineNumber,
                    if (lineInfo.includeInHumanTime) "human" else "",
                    editTime, 
                    lineContent))
                builder.appendLine()
            }
            
            builder.appendLine()
            builder.appendLine("-".repeat(80))
            builder.appendLine()
            builder.appendLine("Statistics:")
            
            val editedLines = paceInfo.filter { it.includeInHumanTime }
            builder.appendLine("  Lines with human edits: ${editedLines.size} / ${paceInfo.size}")
            if (editedLines.isNotEmpty()) {
                // The average is truncated to whole milliseconds by toLong before formatting.
                val avgEditTime = editedLines.map { it.totalEditMillis }.average()
                val maxEditTime = editedLines.maxOf { it.totalEditMillis }
                builder.appendLine("  Average edit time (human edited lines only): ${formatDuration(avgEditTime.toLong())}")
                // When several lines tie for the maximum, the first one in paceInfo order is
                // reported.
                builder.appendLine("  Max edit time: ${formatDuration(maxEditTime)} (line ${editedLines.first { it.totalEditMillis == maxEditTime }.index + 1})")
            }
            builder.appendLine()
        }

        return builder.toString()
    }

    private fun formatDuration(millis: Long): String {
        // Zero is handled up front; any other input still prints at least the ms part through the
        // isEmpty check below.
        if (millis == 0L) return "0ms"
        
        val duration = millis.toDuration(DurationUnit.MILLISECONDS)
        val hours = duration.inWholeHours
        // Each unit is taken modulo the next larger one. For example, 3723456 ms gives 1 h, 62 %
        // 60 = 2 m, 3723 % 60 = 3 s and 456 ms, so the result is "1h 2m 3s 456ms".
        val minutes = (duration.inWholeMinutes % 60)
        val seconds = (duration.inWholeSeconds % 60)
        val ms = (millis % 1000)
        
        return buildString {
            if (hours > 0) append("${hours}h ")
            if (minutes > 0) append("${minutes}m ")
            if (seconds > 0) append("${seconds}s ")
            // Zero units are omitted, so 60000 ms prints only "1m"; trim removes the trailing
            // space left after the last unit.
            if (ms > 0 || isEmpty()) append("${ms}ms")
        }.trim()
    }

    internal suspend fun createScratchFile(project: Project, content: String, timestamp: Long) {
        // withContext suspends the caller until the block finishes on the EDT, and the block
        // receives the click timestamp, the project and the report text.
        withContext(Dispatchers.EDT, ExportLineEditPaceActionCreateScratchFileClosure(timestamp, project, content))
    }

    // A snapshot taken under the read action. beforeContent stays a CharSequence and is converted
    // with toString only when passed to the provider.
    private data class ChangeData(
        val beforeContent: CharSequence,
        val afterContent: String,
        val virtualFile: VirtualFile,
        val previousCommitTimestamp: Long,
        val path: String?,
    )

    // Pairs a file with the line pace entries the provider returned for it; this is the unit
    // passed from computation to the report.
    internal data class FilePaceInfo(
        val virtualFile: VirtualFile,
        val paceInfo: List<LineEditPaceInfo>,
    )
}
