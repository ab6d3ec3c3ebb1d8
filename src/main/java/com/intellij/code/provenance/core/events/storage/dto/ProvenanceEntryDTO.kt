package com.intellij.code.provenance.core.events.storage.dto

import com.intellij.code.provenance.core.ProvenanceEntry.SingleDocumentChange
import com.intellij.code.provenance.core.events.storage.mvstore.readString
import com.intellij.code.provenance.core.events.storage.mvstore.writeString
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * A stored [com.intellij.code.provenance.core.ProvenanceEntry].
 *
 * [type] is the entry class's simple name; [fileId] is -1 where the entry has no file.
 * A DocumentChange keeps its serialized diff in [payloadBase64] and its durationMs in [extra];
 * a ContentChangeByLocalHistory its changeSetName (UTF-8) and its contentId; a DocumentRename has
 * the file id of its new path and its old path in [extra].
 */
data class ProvenanceEntryDTO(
    val timestamp: Long,
    val type: String,
    val fileId: Long,
    val payloadBase64: String,
    val extra: String,
    val kind: String?,
    val oldContentHash: Long?,
    val newContentHash: Long?,
)

fun List<SingleDocumentChange>.serialize(): ByteArray {
    val bytes = ByteArrayOutputStream()
    DataOutputStream(bytes).use { out ->
        out.writeInt(size)
        for (change in this) {
            out.writeInt(change.offset)
            out.writeInt(change.oldLength)
            out.writeString(change.newFragment)
        }
    }
    return bytes.toByteArray()
}

fun ByteArray.deserialize(): List<SingleDocumentChange> {
    val input = DataInputStream(ByteArrayInputStream(this))
    val count = input.readInt()
    require(count in 0..input.available() / 12) { "Corrupted diff" }
    return List(count) { SingleDocumentChange(input.readInt(), input.readInt(), input.readString()) }
}
