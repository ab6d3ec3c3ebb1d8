/*
 * Loads key/value pairs from the provenance MvStore maps through the inspector service, turns each
 * pair into a typed InspectionResult, and pushes results, details, errors and status text to the
 * view. Scanning, lookups and decoding run in the caller's coroutine context, while each view call
 * is switched onto Dispatchers.UI. Both loadEntries and followReference pass raw values through
 * convertToInspectionResult, and followReference then goes on into showResultDetails to render the
 * chosen result.
 */
package com.intellij.code.provenance.dev.view.dblookup.presenter

import com.intellij.code.provenance.core.events.storage.mvstore.ProvenanceMapName
import com.intellij.code.provenance.dev.view.dblookup.DecodedValueView
import com.intellij.code.provenance.dev.view.dblookup.MvStoreInspectorService
import com.intellij.code.provenance.dev.view.dblookup.models.InspectionResult
import com.intellij.openapi.application.UI
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DatabaseLookupPresenter(
    project: Project,
    private val view: DatabaseLookupView
) {

    /**
     * Resolved once per presenter from the project; every scan, lookup, decode and path resolution
     * below goes through this one instance.
     */
    internal val inspectorService = MvStoreInspectorService.getInstance(project)

    /**
     * Callback contract the presenter drives; every method here is invoked only from inside a
     * Dispatchers.UI context.
     */
    interface DatabaseLookupView {
        suspend fun showLoading(loading: Boolean)
        suspend fun showResults(results: List<InspectionResult>)
        suspend fun showError(message: String)
        suspend fun showDetails(details: String)
        suspend fun updateStatusBar(message: String)
    }

    /**
     * Shows the loading state before the try block and clears it in finally, so the indicator is
     * reset whether the scan succeeds or throws. Any exception from scanning or converting,
     * including a failed cast in convertToInspectionResult, is reported through showError instead
     * of propagating. prefix narrows the scan, and afterKey lets the caller page onward from the
     * last key it saw.
     */
    suspend fun loadEntries(
        mapName: ProvenanceMapName,
        prefix: String?,
        limit: Int = 100,
        afterKey: String? = null
    ) {
        withContext(Dispatchers.UI) {
            view.showLoading(true)
        }

        try {
            val entries = inspectorService.scanKeys(mapName, prefix, limit, afterKey)
            val results = entries.map { (key, value) ->
                convertToInspectionResult(mapName, key, value)
            }

            withContext(Dispatchers.UI) {
                view.showResults(results)
                // Reports the converted count, so a page cut at the default limit reads "Loaded
                // 100 entries from" followed by the map's name.
                view.updateStatusBar("Loaded ${results.size} entries from ${mapName.mapName}")
            }
        } catch (e: Exception) {
            withContext(Dispatchers.UI) {
                view.showError("Failed to load entries: ${e.message}")
            }
        } finally {
            withContext(Dispatchers.UI) {
                view.showLoading(false)
            }
        }
    }

    suspend fun showResultDetails(result: InspectionResult) {
        // resolves a file hash to its path by blocking on the inspector service
        val filePathResolver = { hash: Long ->
            runBlockingCancellable(DatabaseLookupPresenterShowResultDetailsFilePathResolverClosure(this, hash))
        }

        // Only entry and metadata results are rendered as JSON with file-path resolution; the
        // other result kinds are formatted as plain text from fields they already hold.
        val details = when (result) {
            is InspectionResult.EntryResult -> {
                DecodedValueView.toJSON(
                    DecodedValueView.DecodeResult.Entry(result.dto),
                    filePathResolver
                )
            }
            is InspectionResult.MetadataResult -> {
                DecodedValueView.toJSON(
                    DecodedValueView.DecodeResult.MetadataEntry(result.data),
                    filePathResolver
                )
            }
            is InspectionResult.ReferenceResult -> {
                "Reference to ${if (result.isMetadata) "metadata" else "entry"} ID: ${result.entryId}"
            }
            is InspectionResult.FilePathResult -> {
                """
                |File Path Mapping:
                |Hash: ${result.hash}
                |Path: ${result.filePath}
                """.trimMargin()
            }
            is InspectionResult.ErrorResult -> {
                "Error: ${result.error}"
            }
        }

        withContext(Dispatchers.UI) {
            view.showDetails(details)
        }
    }

    /**
     * The isMetadata flag picks which ID map is read. A hit replaces the result list with that
     * single entry and then opens its details. A miss shows an error. Unlike loadEntries,
     * exceptions here are not caught and reach the caller.
     */
    suspend fun followReference(reference: InspectionResult.ReferenceResult) {
        val targetMap = if (reference.isMetadata) {
            ProvenanceMapName.METADATA_ENTRIES_BY_ID
        } else {
            ProvenanceMapName.ENTRIES_BY_ID
        }

        val value = inspectorService.get(targetMap, reference.entryId)
        if (value != null) {
            val result = convertToInspectionResult(targetMap, reference.entryId, value)
            withContext(Dispatchers.UI) {
                view.showResults(listOf(result))
                view.updateStatusBar("Followed reference to ${targetMap.mapName}")
            }
            showResultDetails(result)
        } else {
            withContext(Dispatchers.UI) {
                view.showError("Entry not found: ${reference.entryId}")
            }
        }
    }

    suspend fun checkDatabaseAvailability(): Boolean {
        return inspectorService.isDatabaseAvailable()
    }

    /**
     * Each branch casts the key and value to the types that map is expected to store, and a
     * mismatch throws ClassCastException. The when covers the map names with no else branch, so
     * adding a new map name requires a branch here.
     */
    private suspend fun convertToInspectionResult(
        mapName: ProvenanceMapName,
        key: Any,
        value: Any?
    ): InspectionResult {
        return when (mapName) {
            // handle entries
            ProvenanceMapName.ENTRIES_BY_ID -> {
                val rawData = value as ByteArray
                val decodeResult = inspectorService.decodeEntryData(rawData)

                if (decodeResult.isSuccess) {
                    val dto = decodeResult.getOrThrow()
                    // A fileId of -1 is treated as "no file" and shown as "N/A". Otherwise the
                    // stored path is used, falling back to "FileHash: <id>" when no path mapping
                    // exists.
                    val filePath = if (dto.fileId != -1L) {
                        inspectorService.getFilePath(dto.fileId) ?: "FileHash: ${dto.fileId}"
                    } else {
                        "N/A"
                    }
                    val preview = "${dto.type} | $filePath"
                    InspectionResult.EntryResult(key, mapName, preview, dto, rawData)
                } else {
                    // On a decode failure the raw bytes are kept, and a hex preview replaces the
                    // type/path preview.
                    val preview = formatByteArrayPreview(rawData)
                    val error = decodeResult.exceptionOrNull()?.message ?: "Unknown error"
                    InspectionResult.ErrorResult(key, mapName, preview, error, rawData)
                }
            }

            // handle metadata entries
            ProvenanceMapName.METADATA_ENTRIES_BY_ID -> {
                val rawData = value as ByteArray
                val decodeResult = inspectorService.decodeMetadataData(rawData)

                if (decodeResult.isSuccess) {
                    val data = decodeResult.getOrThrow()
                    // Unlike the entry branch, there is no -1 check here, so the path lookup runs
                    // for every decoded metadata value.
                    val filePath = inspectorService.getFilePath(data.fileId) ?: "FileHash: ${data.fileId}"
                    val preview = "${data.type} | $filePath"
                    InspectionResult.MetadataResult(key, mapName, preview, data, rawData)
                } else {
                    val preview = formatByteArrayPreview(rawData)
                    val error = decodeResult.exceptionOrNull()?.message ?: "Unknown error"
                    InspectionResult.ErrorResult(key, mapName, preview, error, rawData)
                }
            }

            // handle filepath maps
            ProvenanceMapName.FILE_NAME_BY_ID -> {
                // FILE_NAME_BY_ID and FILE_ID_BY_NAME hold the same pairing in opposite
                // directions. Both branches therefore build the same FilePathResult, with the path
                // used as the preview.
                val fileHash = key as Long
                val filePath = value as String
                InspectionResult.FilePathResult(key, mapName, filePath, fileHash, filePath)
            }

            ProvenanceMapName.FILE_ID_BY_NAME -> {
                val fileHash = value as Long
                val filePath = key as String
                InspectionResult.FilePathResult(key, mapName, filePath, fileHash, filePath)
            }

            // handle all references maps
            ProvenanceMapName.ENTRIES_BY_FILE,
            ProvenanceMapName.ENTRIES_BY_TIMESTAMP_ASC,
            ProvenanceMapName.ENTRIES_BY_TIMESTAMP_DESC -> {
                // These maps store entry IDs as values, and isMetadata is false, so
                // followReference resolves them in ENTRIES_BY_ID.
                val entryId = value as Long
                val preview = "Entry ID: $entryId"
                InspectionResult.ReferenceResult(key, mapName, preview, entryId, false)
            }

            // handle metadata lookup map
            ProvenanceMapName.METADATA_ENTRIES_BY_LOOKUP -> {
                val metadataId = value as Long
                val preview = "Metadata ID: $metadataId"
                // isMetadata is true, so followReference resolves this ID in
                // METADATA_ENTRIES_BY_ID.
                InspectionResult.ReferenceResult(key, mapName, preview, metadataId, true)
            }
        }
    }

    /**
     * Renders up to 32 bytes as two-digit lowercase hex separated by spaces, followed by the total
     * length. For example, bytes 0x0A and 0xFF give "0a ff (2 bytes)", while a 40-byte array shows
     * its first 32 bytes followed by "... (40 bytes)".
     */
    private fun formatByteArrayPreview(bytes: ByteArray): String {
        val maxPreviewBytes = 32
        val preview = bytes.take(maxPreviewBytes).joinToString(" ") { "%02x".format(it) }
        return if (bytes.size > maxPreviewBytes) {
            "${preview}... (${bytes.size} bytes)"
        } else {
            "$preview (${bytes.size} bytes)"
        }
    }
}
