package com.intellij.code.provenance.core

import com.intellij.code.provenance.DocumentChangesKind

/**
 * One recorded event of the provenance history.
 */
sealed class ProvenanceEntry {
    abstract val timestamp: Long

    data class None(override val timestamp: Long = 0) : ProvenanceEntry()

    data class Idle(override val timestamp: Long) : ProvenanceEntry()

    sealed class OrdinaryEvent : ProvenanceEntry()

    /**
     * A run of changes of one kind made in an editor; [durationMs] spans its first to its last change,
     * the hashes are those of the text before the first change and after the last.
     */
    data class DocumentChange(
        override val timestamp: Long,
        val documentPath: String,
        val kind: DocumentChangesKind,
        val durationMs: Long,
        val oldContentHash: Long,
        val newContentHash: Long,
        val diff: List<SingleDocumentChange>,
    ) : OrdinaryEvent()

    data class ExternalDocumentChange(
        override val timestamp: Long,
        val documentPath: String,
        val kind: DocumentChangesKind,
        val oldContentHash: Long,
        val newContentHash: Long,
    ) : OrdinaryEvent()

    /** [contentId] is the content hash of the file after the change. */
    data class ContentChangeByLocalHistory(
        override val timestamp: Long,
        val documentPath: String,
        val changeSetName: String,
        val contentId: Long,
    ) : OrdinaryEvent()

    data class MetadataEntryOfDocumentChange(
        override val timestamp: Long,
        val documentPath: String,
        val kind: DocumentChangesKind,
        val durationMs: Long,
        val oldContentHash: Long,
        val newContentHash: Long,
    ) : OrdinaryEvent()

    data class DocumentRename(
        override val timestamp: Long,
        val oldPath: String,
        val newPath: String,
    ) : OrdinaryEvent()

    data class SingleDocumentChange(val offset: Int, val oldLength: Int, val newFragment: String)
}
