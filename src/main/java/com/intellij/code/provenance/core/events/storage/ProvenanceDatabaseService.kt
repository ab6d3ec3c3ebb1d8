/*
 * Owns the project's provenance database, which is opened lazily on the first access of database
 * and closed when the service is disposed. Opening prefers the first enabled
 * ProvenanceDatabaseProvider, otherwise the plain MVStore database. If opening throws, the
 * database is created anew, and for the plain database that first deletes the old store file.
 */
package com.intellij.code.provenance.core.events.storage

import com.intellij.code.provenance.core.events.storage.mvstore.ProvenanceMvStoreDatabase
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * Holds the project's provenance database, `.idea/code-provenance.mv`, opened on first use and closed with the project.
 */
@Service(Service.Level.PROJECT)
class ProvenanceDatabaseService(private val project: Project) : Disposable {
    private val databaseLazy = lazy { openDatabase() }
    internal val database: ProvenanceMvStoreDatabase by databaseLazy

    fun getDatabaseForInspection(): ProvenanceMvStoreDatabase = database

    private fun openDatabase(): ProvenanceMvStoreDatabase {
        // Null when the project has no base path; the plain database then uses an in-memory store.
        val path = project.basePath?.let { Path.of(it, ".idea", "code-provenance.mv") }
        val provider = ProvenanceDatabaseProvider.EP_NAME.extensionList.firstOrNull { it.isEnabled }
        return try {
            provider?.open(path, project) ?: ProvenanceMvStoreDatabase.open(path, project)
        } catch (e: Exception) {
            LOG.warn("Cannot open the provenance database $path, creating it anew", e)
            provider?.create(path, project) ?: ProvenanceMvStoreDatabase.create(path, project)
        }
    }

    override fun dispose() {
        // Checking isInitialized keeps dispose from opening a database just to close it.
        if (databaseLazy.isInitialized()) database.close()
    }

    companion object {
        private val LOG = Logger.getInstance(ProvenanceDatabaseService::class.java)

        fun getInstance(project: Project): ProvenanceDatabaseService = project.service()
    }
}
