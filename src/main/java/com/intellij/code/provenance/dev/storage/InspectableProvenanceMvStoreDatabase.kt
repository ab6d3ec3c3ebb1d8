package com.intellij.code.provenance.dev.storage

import com.intellij.code.provenance.core.events.storage.mvstore.KeyType
import com.intellij.code.provenance.core.events.storage.mvstore.ProvenanceMapName
import com.intellij.code.provenance.core.events.storage.mvstore.ProvenanceMvStoreDatabase
import com.intellij.code.provenance.core.events.storage.mvstore.cleanupMvStoreArtifacts
import com.intellij.code.provenance.core.events.storage.mvstore.openStore
import com.intellij.openapi.project.Project
import org.h2.mvstore.MVMap
import org.h2.mvstore.MVStore
import java.nio.file.Path

/**
 * Extended MVStore database that exposes internal map inspection.
 * Provides methods to scan any named map by key prefix, cursor, and limit.
 */
internal class InspectableProvenanceMvStoreDatabase private constructor(
    store: MVStore,
    project: Project? = null,
    batchSize: Int = 1000,
) : ProvenanceMvStoreDatabase(store, project, batchSize) {

    companion object {
        /**
         * With a null path there is nothing on disk to clean up, so only the store is opened.
         */
        fun create(path: Path?, project: Project?): InspectableProvenanceMvStoreDatabase {
            if (path != null) {
                cleanupMvStoreArtifacts(path)
            }
            return open(path, project)
        }

        fun open(path: Path?, project: Project?): InspectableProvenanceMvStoreDatabase {
            val store = openStore(path)
            return InspectableProvenanceMvStoreDatabase(store, project)
        }
    }

    /**
     * Scans any named map, returning at most [limit] entries with non-null values.
     *
     * - Long maps: start at the smallest key not below [afterKey] (or 0 if absent or unparsable).
     *   [prefix] is not used.
     * - String maps: start at the smallest key not below [afterKey], else [prefix], else "";
     *   if [prefix] is set, stops at the first key that doesn't start with it.
     */
    fun scanMap(
        mapName: ProvenanceMapName,
        prefix: String?,
        limit: Int,
        afterKey: String?,
    ): List<Pair<Any, Any>> {
        val results = mutableListOf<Pair<Any, Any>>()
        // Map names not listed in the inner branch for their key type yield an empty list rather
        // than an error.
        when (mapName.keyType) {
            KeyType.LONG -> {
                val map = when (mapName) {
                    ProvenanceMapName.ENTRIES_BY_ID          -> entriesById
                    ProvenanceMapName.METADATA_ENTRIES_BY_ID -> metadataEntriesById
                    ProvenanceMapName.FILE_NAME_BY_ID        -> fileNameById
                    else -> return emptyList()
                }
                // afterKey is inclusive because ceilingKey is used: a cursor of "42" returns key
                // 42 again. A missing or non-numeric cursor starts at 0, so negative keys are
                // never returned.
                val startKey = afterKey?.toLongOrNull() ?: 0L
                var key: Long? = map.ceilingKey(startKey)
                var count = 0
                // Only non-null values count toward limit. A limit of 0 or less returns an empty
                // list.
                while (key != null && count < limit) {
                    val value = map[key]
                    if (value != null) {
                        results.add(key to value)
                        count++
                    }
                    // higherKey always moves strictly past the current key, so the loop ends even
                    // when a value is null.
                    key = map.higherKey(key)
                }
            }
            KeyType.STRING -> {
                val map: MVMap<String, Long> = when (mapName) {
                    ProvenanceMapName.ENTRIES_BY_FILE         -> entriesByFile
                    ProvenanceMapName.ENTRIES_BY_TIMESTAMP_ASC -> entriesByTimestampAsc
                    ProvenanceMapName.ENTRIES_BY_TIMESTAMP_DESC -> entriesByTimestampDesc
                    ProvenanceMapName.METADATA_ENTRIES_BY_LOOKUP -> metadataEntriesByLookup
                    else -> return emptyList()
                }
                // afterKey takes precedence over prefix. An afterKey that sorts before the prefix
                // range stops at the first non-matching key and can return nothing.
                var key: String? = afterKey ?: prefix ?: ""
                key = map.ceilingKey(key)
                var count = 0
                // Keys are sorted, so all keys sharing a prefix are contiguous. An empty prefix
                // matches every key.
                while (key != null && count < limit) {
                    // stop once keys leave the prefix range
                    if (prefix != null && !key.startsWith(prefix)) break
                    val value = map[key]
                    if (value != null) {
                        results.add(key to value)
                        count++
                    }
                    key = map.higherKey(key)
                }
            }
        }
        return results
    }

    /**
     * Direct read from any map by key. Returns the value or null.
     */
    fun getMapValue(mapName: ProvenanceMapName, key: Any): Any? {
        return when (mapName.keyType) {
            KeyType.LONG -> {
                // A key of the wrong type returns null instead of throwing. For example, an Int 5
                // is not a Long.
                val k = key as? Long ?: return null
                when (mapName) {
                    ProvenanceMapName.ENTRIES_BY_ID           -> entriesById[k]
                    ProvenanceMapName.METADATA_ENTRIES_BY_ID  -> metadataEntriesById[k]
                    ProvenanceMapName.FILE_NAME_BY_ID         -> fileNameById[k]
                    else -> null
                }
            }
            KeyType.STRING -> {
                val k = key as? String ?: return null
                when (mapName) {
                    ProvenanceMapName.ENTRIES_BY_FILE           -> entriesByFile[k]
                    ProvenanceMapName.ENTRIES_BY_TIMESTAMP_ASC   -> entriesByTimestampAsc[k]
                    ProvenanceMapName.ENTRIES_BY_TIMESTAMP_DESC  -> entriesByTimestampDesc[k]
                    ProvenanceMapName.METADATA_ENTRIES_BY_LOOKUP -> metadataEntriesByLookup[k]
                    else -> null
                }
            }
        }
    }

    /**
     * Resolves a file hash to its path, or null if not found.
     */
    fun getFilePath(hash: Long): String? = fileNameById[hash]
}
