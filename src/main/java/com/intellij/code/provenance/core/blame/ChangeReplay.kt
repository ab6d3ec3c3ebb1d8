package com.intellij.code.provenance.core.blame

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.core.events.utils.contentHash
import com.intellij.openapi.project.Project

/**
 * The recorded changes that turned one content into another: the [run] of changes in order, and for each
 * character of the resulting content the index in [run] of the change that wrote it, or -1.
 */
internal class ChangeReplay(val run: List<ProvenanceEntry.DocumentChange>, val owners: List<Int>) {

    /**
     * Calls [action] with the line and the run index for each written character of [text] (the resulting content);
     * a line break counts for both lines it separates.
     */
    inline fun forEachWrite(text: CharSequence, action: (line: Int, owner: Int) -> Unit) {
        var line = 0
        for (i in text.indices) {
            val owner = owners[i]
            if (owner >= 0) {
                action(line, owner)
                if (text[i] == '\n') action(line + 1, owner)
            }
            if (text[i] == '\n') line++
        }
    }
}

/**
 * Replays the file's recorded document changes leading from [before] to [after], skipping entries older than [since];
 * null when no unbroken run of recorded changes leads there.
 */
internal fun replayChanges(
    project: Project, path: String, before: CharSequence, after: CharSequence, since: Long = Long.MIN_VALUE,
): ChangeReplay? {
    val entries = ProvenanceStorage.getInstance(project).getEntriesForFile(path)
        .filterIsInstance<ProvenanceEntry.DocumentChange>()
        .filter { it.timestamp >= since }
    val beforeHash = contentHash(before)
    val afterHash = contentHash(after)
    val end = entries.indexOfLast { it.newContentHash == afterHash }
    if (end < 0) return null
    var start = end
    while (entries[start].oldContentHash != beforeHash) {
        if (start == 0 || entries[start - 1].newContentHash != entries[start].oldContentHash) return null
        start--
    }
    val run = entries.subList(start, end + 1)
    val owners = MutableList(before.length) { -1 }
    run.forEachIndexed { index, entry ->
        for (change in entry.diff) {
            owners.subList(change.offset, change.offset + change.oldLength).clear()
            owners.addAll(change.offset, List(change.newFragment.length) { index })
        }
    }
    return ChangeReplay(run, owners)
}

/**
 * Indices of the lines of [after] that a line diff (longest common subsequence) against [before] marks inserted or changed.
 */
internal fun changedLines(before: CharSequence, after: CharSequence): List<Int> {
    val old = before.split("\n")
    val new = after.split("\n")
    var prefix = 0
    while (prefix < old.size && prefix < new.size && old[prefix] == new[prefix]) prefix++
    var suffix = 0
    while (suffix < old.size - prefix && suffix < new.size - prefix && old[old.size - 1 - suffix] == new[new.size - 1 - suffix]) suffix++
    val a = old.subList(prefix, old.size - suffix)
    val b = new.subList(prefix, new.size - suffix)
    val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
    for (i in a.indices.reversed()) {
        for (j in b.indices.reversed()) {
            lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
        }
    }
    val changed = mutableListOf<Int>()
    var i = 0
    var j = 0
    while (j < b.size) {
        when {
            i < a.size && a[i] == b[j] -> { i++; j++ }
            i < a.size && lcs[i + 1][j] >= lcs[i][j + 1] -> i++
            else -> changed += prefix + j++
        }
    }
    return changed
}
