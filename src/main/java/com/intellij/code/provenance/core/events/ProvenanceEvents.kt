package com.intellij.code.provenance.core.events

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.core.events.utils.contentHash
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Clock
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Records document changes. Consecutive changes of one document with one kind, each within [MERGE_GAP_MS]
 * of the one before, merge into one pending [ProvenanceEntry.DocumentChange], saved when a change breaks
 * the run, when the gap passes with no change, and on [flushDeferred].
 */
@Service(Service.Level.PROJECT)
class ProvenanceEvents(private val project: Project, val scope: CoroutineScope) {

    private class PendingChange(
        val documentPath: String,
        val kind: DocumentChangesKind,
        val start: Long,
        val oldContentHash: Long,
    ) {
        var last = start
        var newContentHash = oldContentHash
        val diff = mutableListOf<ProvenanceEntry.SingleDocumentChange>()

        fun toEntry() = ProvenanceEntry.DocumentChange(
            start, documentPath, kind, last - start, oldContentHash, newContentHash, diff.toList(),
        )
    }

    private val lock = Any()
    private var pending: PendingChange? = null
    private var changeCount = 0L
    private var timer: Job? = null

    /** Records [event], made in [file] and of [kind]; call it after the document has changed. */
    fun onDocumentChanged(event: DocumentEvent, kind: DocumentChangesKind, file: VirtualFile) {
        val now = Clock.getTime()
        val text = event.document.charsSequence
        synchronized(lock) {
            var current = pending
            if (current == null || current.documentPath != file.path || current.kind != kind || now - current.last > MERGE_GAP_MS) {
                savePending()
                current = PendingChange(file.path, kind, now, contentHash(textBefore(event, text)))
                pending = current
            }
            current.diff.add(ProvenanceEntry.SingleDocumentChange(event.offset, event.oldLength, event.newFragment.toString()))
            current.last = now
            current.newContentHash = contentHash(text)

            val count = ++changeCount
            timer?.cancel()
            timer = scope.launch {
                delay(MERGE_GAP_MS)
                synchronized(lock) {
                    if (changeCount == count) savePending()
                }
            }
        }
    }

    /** Saves the pending change, if any. */
    suspend fun flushDeferred() {
        synchronized(lock) {
            timer?.cancel()
            savePending()
        }
    }

    private fun savePending() {
        val change = pending ?: return
        pending = null
        if (!project.isDisposed) ProvenanceStorage.getInstance(project).save(change.toEntry())
    }

    /** The document's text before [event], rebuilt from the text after it. */
    private fun textBefore(event: DocumentEvent, after: CharSequence): CharSequence =
        StringBuilder(after.length - event.newLength + event.oldLength)
            .append(after, 0, event.offset)
            .append(event.oldFragment)
            .append(after, event.offset + event.newLength, after.length)

    companion object {
        const val MERGE_GAP_MS = 1000L

        fun getInstance(project: Project): ProvenanceEvents = project.service()
    }
}
