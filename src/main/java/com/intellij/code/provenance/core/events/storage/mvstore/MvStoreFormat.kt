/*
 * Defines the layout of the provenance store: its map names, how the store file is opened and
 * wiped, and a binary format for entry and metadata records. Each record is a magic byte for its
 * type, a version byte, then its fields in a fixed order. Strings are an int length followed by
 * UTF-8 bytes; nullable values are a boolean flag followed by the value. Decoding checks the
 * magic, version, lengths and leftover bytes, and reports any failure as a failed Result instead
 * of throwing.
 */
package com.intellij.code.provenance.core.events.storage.mvstore

import com.intellij.code.provenance.core.events.storage.dto.ProvenanceEntryDTO
import org.h2.mvstore.MVStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path

enum class KeyType { LONG, STRING }

/**
 * The maps of the provenance store.
 */
enum class ProvenanceMapName(val mapName: String, val keyType: KeyType) {
    /**
     * Long-keyed maps hold records by id. String-keyed maps are indexes whose keys are zero-padded
     * decimal parts joined by colons, so string order follows numeric order for non-negative
     * parts.
     */
    ENTRIES_BY_ID("entriesById", KeyType.LONG),
    METADATA_ENTRIES_BY_ID("metadataEntriesById", KeyType.LONG),
    FILE_NAME_BY_ID("fileNameById", KeyType.LONG),
    FILE_ID_BY_NAME("fileIdByName", KeyType.STRING),
    ENTRIES_BY_FILE("entriesByFile", KeyType.STRING),
    ENTRIES_BY_TIMESTAMP_ASC("entriesByTimestampAsc", KeyType.STRING),
    ENTRIES_BY_TIMESTAMP_DESC("entriesByTimestampDesc", KeyType.STRING),
    METADATA_ENTRIES_BY_LOOKUP("metadataEntriesByLookup", KeyType.STRING),
}

/**
 * A stored [com.intellij.code.provenance.core.ProvenanceEntry.MetadataEntryOfDocumentChange].
 */
data class MetadataEntryData(
    val timestamp: Long,
    val type: String,
    val fileId: Long,
    val kind: String?,
    val oldContentHash: Long?,
    val newContentHash: Long?,
)

/**
 * The two magic values differ, so a metadata record fails decodeEntry and an entry record fails
 * decodeMetadataEntry.
 */
private const val ENTRY_MAGIC = 0xE1
private const val METADATA_MAGIC = 0xD1
private const val FORMAT_VERSION = 1

/**
 * Opens the store file at [path] (its folder is created), or an in-memory store for null.
 * Commits are explicit.
 */
fun openStore(path: Path?): MVStore {
    // Auto-commit is off, so saves stay uncommitted until ProvenanceMvStoreDatabase calls commit.
    val builder = MVStore.Builder().autoCommitDisabled()
    if (path != null) {
        path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        builder.fileName(path.toString())
    }
    return builder.open()
}

/**
 * Removes the store file at [path] and its temporary siblings.
 */
fun cleanupMvStoreArtifacts(path: Path) {
    val dir = path.toAbsolutePath().parent ?: return
    if (!Files.isDirectory(dir)) return
    val name = path.fileName.toString()
    // For code-provenance.mv this deletes that file and code-provenance.mv.x but not
    // code-provenance.mvx; use closes the directory stream.
    Files.list(dir).use { files ->
        files.filter { it.fileName.toString().let { n -> n == name || n.startsWith("$name.") } }
            .forEach { Files.deleteIfExists(it) }
    }
}

/** A content hash as a JSON number, or null. */
fun hashToString(hash: Long?): String? = hash?.toString()

/**
 * Fields carry no tags, so this order must match decodeEntry exactly.
 */
fun encodeEntry(dto: ProvenanceEntryDTO): ByteArray = encode(ENTRY_MAGIC) {
    writeLong(dto.timestamp)
    writeString(dto.type)
    writeLong(dto.fileId)
    writeString(dto.payloadBase64)
    writeString(dto.extra)
    writeNullableString(dto.kind)
    writeNullableLong(dto.oldContentHash)
    writeNullableLong(dto.newContentHash)
}

fun decodeEntry(bytes: ByteArray): Result<ProvenanceEntryDTO> = decode(bytes, ENTRY_MAGIC) {
    ProvenanceEntryDTO(
        readLong(), readString(), readLong(), readString(), readString(),
        readNullableString(), readNullableLong(), readNullableLong(),
    )
}

fun encodeMetadataEntry(data: MetadataEntryData): ByteArray = encode(METADATA_MAGIC) {
    writeLong(data.timestamp)
    writeString(data.type)
    writeLong(data.fileId)
    writeNullableString(data.kind)
    writeNullableLong(data.oldContentHash)
    writeNullableLong(data.newContentHash)
}

fun decodeMetadataEntry(bytes: ByteArray): Result<MetadataEntryData> = decode(bytes, METADATA_MAGIC) {
    MetadataEntryData(readLong(), readString(), readLong(), readNullableString(), readNullableLong(), readNullableLong())
}

private fun encode(magic: Int, block: DataOutputStream.() -> Unit): ByteArray {
    val bytes = ByteArrayOutputStream()
    DataOutputStream(bytes).use {
        it.writeByte(magic)
        it.writeByte(FORMAT_VERSION)
        it.block()
    }
    return bytes.toByteArray()
}

/**
 * runCatching turns any read error into a failed Result, such as an EOFException on a short record
 * or a failed require.
 */
private fun <T> decode(bytes: ByteArray, magic: Int, block: DataInputStream.() -> T): Result<T> = runCatching {
    val input = DataInputStream(ByteArrayInputStream(bytes))
    require(input.readUnsignedByte() == magic) { "Not an encoded provenance record" }
    val version = input.readUnsignedByte()
    require(version == FORMAT_VERSION) { "Unsupported format version $version" }
    // Leftover bytes mean the record does not fit this layout, so the record is rejected.
    input.block().also { require(input.available() == 0) { "Unexpected trailing bytes" } }
}

internal fun DataOutputStream.writeString(s: String) {
    val bytes = s.toByteArray(Charsets.UTF_8)
    writeInt(bytes.size)
    write(bytes)
}

internal fun DataInputStream.readString(): String {
    val size = readInt()
    // The length is checked against the bytes left before reading, so a corrupt length fails fast;
    // for example, size 5 with 3 bytes left fails.
    require(size in 0..available()) { "Corrupted string length $size" }
    return String(readNBytes(size), Charsets.UTF_8)
}

private fun DataOutputStream.writeNullableString(s: String?) {
    writeBoolean(s != null)
    if (s != null) writeString(s)
}

private fun DataInputStream.readNullableString(): String? = if (readBoolean()) readString() else null

private fun DataOutputStream.writeNullableLong(value: Long?) {
    writeBoolean(value != null)
    if (value != null) writeLong(value)
}

private fun DataInputStream.readNullableLong(): Long? = if (readBoolean()) readLong() else null
