/*
 * Stores ProvenanceEntry values in the MVStore maps named by ProvenanceMapName and reads them
 * back. save turns an ordinary entry into a ProvenanceEntryDTO, encodes it under a fresh id and
 * adds that id to up to three string-keyed indexes. Metadata entries go to their own pair of maps.
 * Reads walk an index and decode each id, skipping records that fail to decode or have an unknown
 * type. Writes commit in batches, and save, flush and close synchronize on the instance.
 */
package com.intellij.code.provenance.core.events.storage.mvstore

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.storage.dto.ProvenanceEntryDTO
import com.intellij.code.provenance.core.events.storage.dto.deserialize
import com.intellij.code.provenance.core.events.storage.dto.serialize
import com.intellij.code.provenance.core.events.utils.contentHash
import com.intellij.openapi.project.Project
import org.h2.mvstore.MVMap
import org.h2.mvstore.MVStore
import java.nio.file.Path
import kotlin.io.encoding.Base64

/**
 * The provenance entries in an [MVStore].
 *
 * Entries are kept encoded by id (from 1) and indexed by file then time, by time ascending and by time descending;
 * files are kept by id, a non-negative hash of their path. Metadata entries live in their own maps, looked up
 * by file and content hash. The store commits every [batchSize] saves and on [flush].
 */
open class ProvenanceMvStoreDatabase(
    private val store: MVStore,
    protected val project: Project?,
    private val batchSize: Int,
) {
    protected val entriesById: MVMap<Long, ByteArray> = openMap(ProvenanceMapName.ENTRIES_BY_ID)
    protected val metadataEntriesById: MVMap<Long, ByteArray> = openMap(ProvenanceMapName.METADATA_ENTRIES_BY_ID)
    protected val fileNameById: MVMap<Long, String> = openMap(ProvenanceMapName.FILE_NAME_BY_ID)
    protected val fileIdByName: MVMap<String, Long> = openMap(ProvenanceMapName.FILE_ID_BY_NAME)
    protected val entriesByFile: MVMap<String, Long> = openMap(ProvenanceMapName.ENTRIES_BY_FILE)
    protected val entriesByTimestampAsc: MVMap<String, Long> = openMap(ProvenanceMapName.ENTRIES_BY_TIMESTAMP_ASC)
    protected val entriesByTimestampDesc: MVMap<String, Long> = openMap(ProvenanceMapName.ENTRIES_BY_TIMESTAMP_DESC)
    protected val metadataEntriesByLookup: MVMap<String, Long> = openMap(ProvenanceMapName.METADATA_ENTRIES_BY_LOOKUP)

    /**
     * Ids continue after the largest stored id, so reopening does not overwrite stored records; an
     * empty map starts at 1.
     */
    private var nextEntryId = (entriesById.lastKey() ?: 0L) + 1
    private var nextMetadataId = (metadataEntriesById.lastKey() ?: 0L) + 1
    private var uncommittedSaves = 0

    private fun <K, V> openMap(name: ProvenanceMapName): MVMap<K, V> = store.openMap(name.mapName)

    @Synchronized
    fun save(entry: ProvenanceEntry) {
        // After close, saves are dropped silently instead of failing.
        if (store.isClosed) return
        if (entry is ProvenanceEntry.MetadataEntryOfDocumentChange) {
            val fileId = registerFile(entry.documentPath)
            val id = nextMetadataId++
            metadataEntriesById[id] = encodeMetadataEntry(MetadataEntryData(
                entry.timestamp, entry.javaClass.simpleName, fileId, entry.kind.name, entry.oldContentHash, entry.newContentHash,
            ))
            // The key is the padded file id, a colon and the new content hash. A later metadata
            // entry with the same file and hash repoints the key to its own id, while the older
            // record stays in metadataEntriesById.
            metadataEntriesByLookup["${pad(fileId)}:${entry.newContentHash}"] = id
        } else {
            val dto = toDTO(entry)
            val id = nextEntryId++
            entriesById[id] = encodeEntry(dto)
            // Entries with fileId -1, which are None and Idle, stay out of the per-file index.
            if (dto.fileId >= 0) entriesByFile[key(dto.fileId, dto.timestamp, id)] = id
            entriesByTimestampAsc[key(dto.timestamp, id)] = id
            // Subtracting from Long.MAX_VALUE reverses the order: timestamps 100 and 200 give keys
            // MAX-100 and MAX-200, so a forward walk meets 200 first, and within one timestamp it
            // meets the higher id first.
            entriesByTimestampDesc[key(Long.MAX_VALUE - dto.timestamp, Long.MAX_VALUE - id)] = id
        }
        // With DEFAULT_BATCH_SIZE 1000, the 1000th save since the last commit commits and resets
        // the count.
        if (++uncommittedSaves >= batchSize) flush()
    }

    /** All entries, newest first. */
    fun getRecentEntries(): Sequence<ProvenanceEntry> =
        entriesByTimestampDesc.values.asSequence().mapNotNull { readEntry(it) }

    /** The entries of the file at [documentPath], oldest first. */
    fun getEntriesForFile(documentPath: String): List<ProvenanceEntry> {
        val prefix = pad(fileIdOf(documentPath)) + ":"
        val result = mutableListOf<ProvenanceEntry>()
        // cursor(prefix) starts at the first key not below the prefix. Keys sort by padded
        // timestamp and then id, so the loop yields the file's entries oldest first and stops at
        // the first key of another file.
        val cursor = entriesByFile.cursor(prefix)
        while (cursor.hasNext()) {
            if (!cursor.next().startsWith(prefix)) break
            readEntry(cursor.value)?.let { result.add(it) }
        }
        return result
    }

    @Synchronized
    fun flush() {
        if (store.isClosed) return
        // Commits all maps together, so the entry records and their index keys reach the file in
        // the same commit.
        store.commit()
        uncommittedSaves = 0
    }

    @Synchronized
    fun close() {
        if (!store.isClosed) store.close()
    }

    private fun registerFile(path: String): Long {
        val id = fileIdOf(path)
        // The first path to claim an id writes both maps. A later path with the same id leaves
        // them unchanged, so fileNameById keeps the first path.
        if (fileIdByName[path] == null) {
            fileIdByName[path] = id
            fileNameById[id] = path
        }
        return id
    }

    private fun readEntry(id: Long): ProvenanceEntry? {
        val bytes = entriesById[id] ?: return null
        // Decode failures, unknown types and exceptions inside fromDTO, such as a bad diff or a
        // non-numeric extra, all give null.
        return decodeEntry(bytes).mapCatching { fromDTO(it) }.getOrNull()
    }

    private fun toDTO(entry: ProvenanceEntry): ProvenanceEntryDTO {
        val type = entry.javaClass.simpleName
        // The stored type is the Kotlin simple class name, which fromDTO matches against, so
        // renaming an entry class makes its old records read as null.
        return when (entry) {
            is ProvenanceEntry.None, is ProvenanceEntry.Idle ->
                ProvenanceEntryDTO(entry.timestamp, type, -1, "", "", null, null, null)
            is ProvenanceEntry.DocumentChange -> ProvenanceEntryDTO(
                entry.timestamp, type, registerFile(entry.documentPath), Base64.encode(entry.diff.serialize()),
                entry.durationMs.toString(), entry.kind.name, entry.oldContentHash, entry.newContentHash,
            )
            is ProvenanceEntry.ExternalDocumentChange -> ProvenanceEntryDTO(
                entry.timestamp, type, registerFile(entry.documentPath), "", "",
                entry.kind.name, entry.oldContentHash, entry.newContentHash,
            )
            is ProvenanceEntry.ContentChangeByLocalHistory -> ProvenanceEntryDTO(
                entry.timestamp, type, registerFile(entry.documentPath),
                Base64.encode(entry.changeSetName.toByteArray(Charsets.UTF_8)), entry.contentId.toString(), null, null, null,
            )
            is ProvenanceEntry.DocumentRename ->
                ProvenanceEntryDTO(entry.timestamp, type, registerFile(entry.newPath), "", entry.oldPath, null, null, null)
            is ProvenanceEntry.MetadataEntryOfDocumentChange -> error("Metadata entries are stored apart")
        }
    }

    private fun fromDTO(dto: ProvenanceEntryDTO): ProvenanceEntry? {
        // An unknown file id gives an empty path, a missing or unknown kind gives UNKNOWN, and a
        // missing hash gives 0.
        val path = fileNameById[dto.fileId] ?: ""
        val kind = DocumentChangesKind.entries.firstOrNull { it.name == dto.kind } ?: DocumentChangesKind.UNKNOWN
        val oldHash = dto.oldContentHash ?: 0
        val newHash = dto.newContentHash ?: 0
        return when (dto.type) {
            ProvenanceEntry.None::class.simpleName -> ProvenanceEntry.None(dto.timestamp)
            ProvenanceEntry.Idle::class.simpleName -> ProvenanceEntry.Idle(dto.timestamp)
            ProvenanceEntry.DocumentChange::class.simpleName -> ProvenanceEntry.DocumentChange(
                dto.timestamp, path, kind, dto.extra.toLong(), oldHash, newHash, Base64.decode(dto.payloadBase64).deserialize(),
            )
            ProvenanceEntry.ExternalDocumentChange::class.simpleName ->
                ProvenanceEntry.ExternalDocumentChange(dto.timestamp, path, kind, oldHash, newHash)
            ProvenanceEntry.ContentChangeByLocalHistory::class.simpleName -> ProvenanceEntry.ContentChangeByLocalHistory(
                dto.timestamp, path, String(Base64.decode(dto.payloadBase64), Charsets.UTF_8), dto.extra.toLong(),
            )
            // The path from the file id is the new path, because toDTO registered the rename under
            // newPath and kept oldPath in extra.
            ProvenanceEntry.DocumentRename::class.simpleName -> ProvenanceEntry.DocumentRename(dto.timestamp, dto.extra, path)
            else -> null
        }
    }

    companion object {
        private const val DEFAULT_BATCH_SIZE = 1000

        fun create(path: Path?, project: Project?): ProvenanceMvStoreDatabase {
            // Deleting the store file and its siblings first makes the store start empty.
            if (path != null) cleanupMvStoreArtifacts(path)
            return open(path, project)
        }

        fun open(path: Path?, project: Project?): ProvenanceMvStoreDatabase =
            ProvenanceMvStoreDatabase(openStore(path), project, DEFAULT_BATCH_SIZE)

        /** The file id of [path]: a non-negative hash of it. */
        private fun fileIdOf(path: String): Long = contentHash(path) and Long.MAX_VALUE

        /**
         * 19 digits hold any non-negative Long, so padded values sort numerically; for example, 42
         * becomes 0000000000000000042.
         */
        private fun pad(value: Long) = value.toString().padStart(19, '0')

        /**
         * For example, key(5, 7) is 0000000000000000005:0000000000000000007.
         */
        private fun key(vararg parts: Long) = parts.joinToString(":") { pad(it) }
    }
}
