/*
 * Project-level service that lets developer tooling look inside the provenance MVStore without
 * handling storage types directly. Key scans, single-key lookups and file-path lookups all go
 * through getInspectableDatabase, which asks ProvenanceDatabaseService for its inspection database
 * on every call and keeps it only if it is an InspectableProvenanceMvStoreDatabase. When there is
 * no such database, or fetching it throws, these methods return an empty list, null or false
 * instead of failing. The two decode methods need no database and hand raw bytes to the storage
 * decoders.
 */
package com.intellij.code.provenance.dev.view.dblookup

import com.intellij.code.provenance.core.events.storage.ProvenanceDatabaseService
import com.intellij.code.provenance.core.events.storage.dto.ProvenanceEntryDTO
import com.intellij.code.provenance.core.events.storage.mvstore.MetadataEntryData
import com.intellij.code.provenance.core.events.storage.mvstore.ProvenanceMapName
import com.intellij.code.provenance.core.events.storage.mvstore.decodeEntry
import com.intellij.code.provenance.core.events.storage.mvstore.decodeMetadataEntry
import com.intellij.code.provenance.dev.storage.InspectableProvenanceMvStoreDatabase
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class MvStoreInspectorService(private val project: Project) {

    companion object {
        fun getInstance(project: Project): MvStoreInspectorService {
            return project.service<MvStoreInspectorService>()
        }
    }

    /**
     * Scans keys in the specified MVMap.
     */
    suspend fun scanKeys(
        map: ProvenanceMapName,
        prefix: String?,
        limit: Int,
        afterKey: String?
    ): List<Pair<Any, Any?>> {
        // Prefix, limit and afterKey go to scanMap unchanged, so filtering and paging happen
        // there.
        val database = getInspectableDatabase() ?: return emptyList()
        return database.scanMap(map, prefix, limit, afterKey)
    }

    /**
     * Gets the value for a specific key.
     */
    suspend fun get(map: ProvenanceMapName, key: Any): Any? {
        // A null result may mean either that no database is available or that the map itself
        // returned null.
        val database = getInspectableDatabase() ?: return null
        return database.getMapValue(map, key)
    }

    /**
     * Decodes a ProvenanceEntry from raw bytes.
     */
    fun decodeEntryData(bytes: ByteArray): Result<ProvenanceEntryDTO> {
        return decodeEntry(bytes)
    }

    /**
     * Decodes a ProvenanceMetadata from raw bytes.
     */
    fun decodeMetadataData(bytes: ByteArray): Result<MetadataEntryData> {
        return decodeMetadataEntry(bytes)
    }

    /**
     * Gets file path by hash.
     */
    suspend fun getFilePath(hash: Long): String? {
        val database = getInspectableDatabase() ?: return null
        return database.getFilePath(hash)
    }

    /**
     * Checks if MvStore database is available.
     */
    suspend fun isDatabaseAvailable(): Boolean {
        return getInspectableDatabase() != null
    }

    /**
     * Nothing is cached, so a database that appears or disappears is noticed on the next call.
     */
    private suspend fun getInspectableDatabase(): InspectableProvenanceMvStoreDatabase? {
        val dbService = ProvenanceDatabaseService.getInstance(project)
        // A thrown exception is treated the same as a database of another type: both yield null.
        return try {
            (dbService.getDatabaseForInspection() as? InspectableProvenanceMvStoreDatabase)
        } catch (e: Exception) {
            null
        }
    }
}
