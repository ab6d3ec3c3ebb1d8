/*
 * Turns decoded provenance storage records into indented JSON text built by hand. A caller wraps a
 * record as one of three DecodeResult cases and passes it to toJSON, which hands it to one
 * formatter per case. An optional resolver maps a file id to a path, and falls back to "FileHash:
 * <id>" when it is absent. Entry payloads are Base64-decoded and, by entry type name, shown as a
 * diff array, a quoted string or a byte count, while string values go through escapeString.
 */
package com.intellij.code.provenance.dev.view.dblookup

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.storage.dto.ProvenanceEntryDTO
import com.intellij.code.provenance.core.events.storage.dto.deserialize
import com.intellij.code.provenance.core.events.storage.mvstore.MetadataEntryData
import com.intellij.code.provenance.core.events.storage.mvstore.hashToString

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.io.encoding.Base64

object DecodedValueView {
    
    /**
     * Because the class is sealed, the when in toJSON needs no else branch, and any new case needs
     * a branch there.
     */
    sealed class DecodeResult {
        data class Entry(val dto: ProvenanceEntryDTO) : DecodeResult()
        data class MetadataEntry(val data: MetadataEntryData) : DecodeResult()
        /**
         * A data class compares a ByteArray by reference, so these overrides compare its contents
         * instead: two errors with the same message and equal bytes are equal and hash alike.
         */
        data class Error(val message: String, val bytes: ByteArray) : DecodeResult() {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Error) return false
                if (message != other.message) return false
                if (!bytes.contentEquals(other.bytes)) return false
                return true
            }
            
            override fun hashCode(): Int {
                var result = message.hashCode()
                result = 31 * result + bytes.contentHashCode()
                return result
            }
        }
    }
    
    /**
     * Malformed Base64 makes decode throw, and formatEntryJSON catches that.
     */
    private val base64 = Base64.Default
    
    fun toJSON(result: DecodeResult, filePathResolver: ((Long) -> String)? = null): String {
        return when (result) {
            is DecodeResult.Entry -> formatEntryJSON(result.dto, filePathResolver)
            is DecodeResult.MetadataEntry -> formatMetadataJSON(result.data, filePathResolver)
            is DecodeResult.Error -> formatError(result.message)
        }
    }
    
    private fun formatEntryJSON(dto: ProvenanceEntryDTO, filePathResolver: ((Long) -> String)? = null): String {
        // A fileId of -1 gives "N/A"; for example, fileId 42 with no resolver gives "FileHash:
        // 42".
        val documentPath = if (dto.fileId == -1L) "N/A" else {
            filePathResolver?.invoke(dto.fileId) ?: "FileHash: ${dto.fileId}"
        }
        
        // Any decode or deserialize failure becomes a quoted error string, so a DocumentChange
        // with a bad payload gets a JSON string in "diff" instead of an array.
        val payloadDecoded = try {
            val bytes = base64.decode(dto.payloadBase64)
            // The type is matched against class simple names, so renaming those classes changes
            // which branch stored entries take.
            when (dto.type) {
                ProvenanceEntry.DocumentChange::class.simpleName -> {
                    val changes = bytes.deserialize()
                    formatDiffChanges(changes)
                }
                ProvenanceEntry.ContentChangeByLocalHistory::class.simpleName -> {
                    escapeString(String(bytes, Charsets.UTF_8))
                }
                else -> {
                    "Raw bytes (${bytes.size} bytes)"
                }
            }
        } catch (e: Exception) {
            escapeString("Error decoding payload: ${e.message}")
        }
        
        return buildString {
            appendLine("{")
            appendLine("  \"timestamp\": ${dto.timestamp},")
            appendLine("  \"timestampFormatted\": \"${formatTimestamp(dto.timestamp)}\",")
            appendLine("  \"type\": ${escapeString(dto.type)},")
            appendLine("  \"documentPath\": ${escapeString(documentPath)},")
            
            // The same type switch picks the field names, and the shared extra value is labelled
            // differently for each type.
            when (dto.type) {
                ProvenanceEntry.DocumentChange::class.simpleName -> {
                    // payloadDecoded is already JSON (an array or a quoted string), so it is
                    // inserted without escaping.
                    appendLine("  \"diff\": $payloadDecoded,")
                    appendLine("  \"durationMs\": ${escapeString(dto.extra)},")
                }
                ProvenanceEntry.ContentChangeByLocalHistory::class.simpleName -> {
                    appendLine("  \"changeSetName\": $payloadDecoded,")
                    appendLine("  \"contentId\": ${escapeString(dto.extra)},")
                }
                else -> {
                    appendLine("  \"extra\": ${escapeString(dto.extra)},")
                }
            }
            
            // A null kind becomes the JSON literal null, not a quoted string.
            appendLine("  \"kind\": ${dto.kind?.let { escapeString(it) } ?: "null"},")
            // hashToString output is inserted unquoted; a null result becomes the literal null.
            appendLine("  \"oldContentHash\": ${hashToString(dto.oldContentHash) ?: "null"},")
            appendLine("  \"newContentHash\": ${hashToString(dto.newContentHash) ?: "null"}")
            append("}")
        }
    }
    
    /**
     * Objects are indented four spaces, with a comma after each but the last; an empty list yields
     * "[", a newline and "  ]".
     */
    private fun formatDiffChanges(changes: List<ProvenanceEntry.SingleDocumentChange>): String {
        return buildString {
            append("[")
            appendLine()
            changes.forEachIndexed { index, change ->
                appendLine("    {")
                appendLine("      \"offset\": ${change.offset},")
                appendLine("      \"oldLength\": ${change.oldLength},")
                appendLine("      \"newFragment\": ${escapeString(change.newFragment.toString())}")
                append("    }")
                if (index < changes.size - 1) {
                    appendLine(",")
                } else {
                    appendLine()
                }
            }
            append("  ]")
        }
    }
    
    private fun formatMetadataJSON(data: MetadataEntryData, filePathResolver: ((Long) -> String)? = null): String {
        // Unlike entries, there is no -1 check, so every fileId goes to the resolver.
        val filePath = filePathResolver?.invoke(data.fileId) ?: "FileHash: ${data.fileId}"
        
        return buildString {
            appendLine("{")
            appendLine("  \"timestamp\": ${data.timestamp},")
            appendLine("  \"timestampFormatted\": \"${formatTimestamp(data.timestamp)}\",")
            appendLine("  \"type\": ${escapeString(data.type)},")
            appendLine("  \"fileHash\": ${data.fileId},")
            appendLine("  \"filePath\": ${escapeString(filePath)},")
            appendLine("  \"kind\": ${data.kind?.let { escapeString(it) } ?: "null"},")
            appendLine("  \"oldContentHash\": ${hashToString(data.oldContentHash) ?: "null"},")
            appendLine("  \"newContentHash\": ${hashToString(data.newContentHash) ?: "null"}")
            append("}")
        }
    }
    
    private fun formatError(message: String): String {
        return buildString {
            appendLine("{")
            appendLine("  \"error\": ${escapeString(message)},")
            appendLine("  \"note\": \"This may be due to a version mismatch in the serializer.\"")
            append("}")
        }
    }
    
    private fun escapeString(s: String): String {
        // Backslashes are doubled first so that the ones added by the later replacements are not
        // doubled again; other control characters pass through unchanged.
        return "\"" + s.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t") + "\""
    }
    
    private fun formatTimestamp(timestamp: Long): String {
        // A new formatter on each call means no SimpleDateFormat, which holds mutable state, is
        // shared. Timestamps are read as epoch milliseconds in the JVM default time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return sdf.format(Date(timestamp))
    }
}
