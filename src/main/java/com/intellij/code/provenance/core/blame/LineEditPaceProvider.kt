package com.intellij.code.provenance.core.blame

import com.intellij.code.provenance.info.LineEditPaceInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * [v1] is the file's total edit time in milliseconds, [v2] the edit pace of each requested line.
 */
data class LineEditPaceResult(val v1: Long, val v2: Map<Int, LineEditPaceInfo>)

/**
 * Tells how long the lines of a file were edited since the previous commit, from the recorded document changes
 * that wrote on the lines a line diff marks inserted or changed.
 */
@Service(Service.Level.PROJECT)
class LineEditPaceProvider(private val project: Project) {

    fun computeLineEditPace(
        virtualFile: VirtualFile,
        lineIndices: Set<Int>,
        newContent: String,
        originalContent: String,
        previousCommitTimestamp: Long,
    ): LineEditPaceResult {
        val millis = HashMap<Int, Long>()
        val human = HashSet<Int>()
        val replay = replayChanges(project, virtualFile.path, originalContent, newContent, previousCommitTimestamp)
        if (replay != null) {
            val written = List(replay.run.size) { HashSet<Int>() }
            val changed = changedLines(originalContent, newContent).toSet()
            replay.forEachWrite(newContent) { line, owner -> if (line in changed) written[owner] += line }
            written.forEachIndexed { owner, lines ->
                val entry = replay.run[owner]
                for (line in lines) {
                    millis.merge(line, entry.durationMs / lines.size, Long::plus)
                    if (!entry.kind.aiGenerated) human += line
                }
            }
        }
        val pace = lineIndices.associateWith { LineEditPaceInfo(it, millis[it] ?: 0, it in human) }
        return LineEditPaceResult(replay?.run?.sumOf { it.durationMs } ?: 0, pace)
    }

    companion object {
        fun getInstance(project: Project): LineEditPaceProvider = project.service()
    }
}
