/*
 * Labels each changed line of a file with the kind of change that wrote most of it. It replays the
 * file's whole recorded history from before to after and counts, per line, how many written
 * characters each kind owns. It then gives each line the line diff marks changed its top kind, or
 * UNKNOWN when there is no replay or no write on that line.
 */
package com.intellij.code.provenance.core.blame

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.info.ChangedAuthorshipInfo
import com.intellij.code.provenance.info.LineAuthorship
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.EnumMap

/**
 * Tells which kind of change wrote each changed line, from the recorded document changes.
 */
@Service(Service.Level.PROJECT)
class SourceAuthorshipProvider(private val project: Project) {

    fun computeAuthorshipInfo(before: CharSequence, after: CharSequence, file: VirtualFile): ChangedAuthorshipInfo {
        val counts = HashMap<Int, MutableMap<DocumentChangesKind, Int>>()
        val replay = replayChanges(project, file.path, before, after)
        if (replay != null) {
            replay.forEachWrite(after) { line, owner ->
                counts.getOrPut(line) { EnumMap(DocumentChangesKind::class.java) }.merge(replay.run[owner].kind, 1, Int::plus)
            }
        }
        // maxByOrNull keeps the first maximum and EnumMap iterates in declaration order, so a tie
        // goes to the kind declared earliest; for example, 3 TYPING against 3 PASTE gives TYPING.
        val lines = changedLines(before, after).map { index ->
            LineAuthorship(index, counts[index]?.maxByOrNull { it.value }?.key ?: DocumentChangesKind.UNKNOWN)
        }
        return ChangedAuthorshipInfo(file, after.toString(), lines)
    }

    companion object {
        fun getInstance(project: Project): SourceAuthorshipProvider = project.service()
    }
}
