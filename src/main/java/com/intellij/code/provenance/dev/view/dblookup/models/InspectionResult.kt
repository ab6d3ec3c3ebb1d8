/*
 * Models the possible outcomes of inspecting one key in an MVStore-backed provenance schema as a
 * sealed hierarchy. The base class holds the key, map name and preview that every variant shares,
 * and each subclass adds its own payload: a decoded entry, decoded metadata, a reference to an
 * entry ID, a hash-to-path mapping, or a read error. The entry, metadata and error variants carry
 * raw byte arrays, so they replace the generated equality with content-based array comparison.
 * Without that, two results decoded from identical bytes would compare unequal.
 */
package com.intellij.code.provenance.dev.view.dblookup.models

import com.intellij.code.provenance.core.events.storage.dto.ProvenanceEntryDTO
import com.intellij.code.provenance.core.events.storage.mvstore.MetadataEntryData
import com.intellij.code.provenance.core.events.storage.mvstore.ProvenanceMapName

/**
 * InspectionResult - результат инспектирования MVStore схемы.
 * 
 * Отображает:
 * - Обычные записи (ProvenanceEntryDTO)
 * - Metadata записи
 * - References (ссылки по entry ID)
 * - FilePathRef (hash -> path index)
 * - Ошибки чтения
 */
sealed class InspectionResult(
    open val key: Any,
    open val mapName: ProvenanceMapName,
    open val preview: String
) {
    
    /**
     * Обычная запись provenance (deserialized DTO).
     */
    data class EntryResult(
        override val key: Any,
        override val mapName: ProvenanceMapName,
        override val preview: String,
        val dto: ProvenanceEntryDTO,
        val rawBytes: ByteArray
    ) : InspectionResult(key, mapName, preview) {
        /**
         * Equality compares the key, the map name, the decoded DTO and the raw bytes by content.
         * Preview is not compared, so two results that differ only in preview text are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EntryResult) return false
            return key == other.key &&
                   mapName == other.mapName &&
                   dto == other.dto &&
                   rawBytes.contentEquals(other.rawBytes)
        }

        /**
         * Hashes the same four fields that equals compares, folding each in with the multiplier
         * 31. contentHashCode pairs with contentEquals so that equal arrays always produce equal
         * hashes.
         */
        override fun hashCode(): Int {
            var result = key.hashCode()
            result = 31 * result + mapName.hashCode()
            result = 31 * result + dto.hashCode()
            result = 31 * result + rawBytes.contentHashCode()
            return result
        }
    }
    
    /**
     * Metadata запись (deserialized MetadataEntryData).
     */
    data class MetadataResult(
        override val key: Any,
        override val mapName: ProvenanceMapName,
        override val preview: String,
        val data: MetadataEntryData,
        val rawBytes: ByteArray
    ) : InspectionResult(key, mapName, preview) {
        /**
         * Follows the same equality contract as EntryResult, with the decoded metadata in place of
         * the DTO. Preview is again left out.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MetadataResult) return false
            return key == other.key &&
                   mapName == other.mapName &&
                   data == other.data &&
                   rawBytes.contentEquals(other.rawBytes)
        }

        /**
         * Mixes the same fields that equals checks, so equal metadata results hash alike.
         */
        override fun hashCode(): Int {
            var result = key.hashCode()
            result = 31 * result + mapName.hashCode()
            result = 31 * result + data.hashCode()
            result = 31 * result + rawBytes.contentHashCode()
            return result
        }
    }
    
    /**
     * Ссылка на запись по entry ID (isMetadata - ссылка на metadata запись).
     */
    data class ReferenceResult(
        override val key: Any,
        override val mapName: ProvenanceMapName,
        override val preview: String,
        val entryId: Long,
        val isMetadata: Boolean
    ) : InspectionResult(key, mapName, preview)
    
    /**
     * FilePathRef (index entry -> file path).
     */
    data class FilePathResult(
        override val key: Any,
        override val mapName: ProvenanceMapName,
        override val preview: String,
        val hash: Long,
        val filePath: String
    ) : InspectionResult(key, mapName, preview)
    
    /**
     * Ошибка при десериализации.
     */
    data class ErrorResult(
        override val key: Any,
        override val mapName: ProvenanceMapName,
        override val preview: String,
        val error: String,
        val rawBytes: ByteArray?
    ) : InspectionResult(key, mapName, preview) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ErrorResult) return false
            // Null raw bytes match only null. Two non-null arrays must match element by element,
            // and a null array never equals a non-null one.
            return key == other.key &&
                   mapName == other.mapName &&
                   error == other.error &&
                   ((rawBytes == null && other.rawBytes == null) ||
                    (rawBytes != null && other.rawBytes != null && rawBytes.contentEquals(other.rawBytes)))
        }

        override fun hashCode(): Int {
            var result = key.hashCode()
            result = 31 * result + mapName.hashCode()
            result = 31 * result + error.hashCode()
            // A null byte array contributes 0 to the hash, which keeps two null-bytes errors
            // hashing equally, as equals requires.
            result = 31 * result + (rawBytes?.contentHashCode() ?: 0)
            return result
        }
    }
}
