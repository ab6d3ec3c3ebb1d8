package com.intellij.code.provenance.core.events.storage

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext

/**
 * Saves and reads the project's provenance entries.
 */
@Service(Service.Level.PROJECT)
class ProvenanceStorage(private val project: Project, @Suppress("unused") scope: CoroutineScope) {
    private val database get() = ProvenanceDatabaseService.getInstance(project).database

    private val saved = MutableSharedFlow<ProvenanceEntry>(extraBufferCapacity = 1024)
    private val flushed = MutableSharedFlow<Unit>(extraBufferCapacity = 64)

    /** Emits each saved entry. */
    val onSave: SharedFlow<ProvenanceEntry> = saved.asSharedFlow()

    /** Emits after each [doFlush]. */
    val onFlush: SharedFlow<Unit> = flushed.asSharedFlow()

    fun save(entry: ProvenanceEntry) {
        database.save(entry)
        saved.tryEmit(entry)
    }

    /** All entries, newest first. */
    fun getRecentEntries(): Flow<ProvenanceEntry> = database.getRecentEntries().asFlow()

    /** The entries of the file at [documentPath], oldest first. */
    fun getEntriesForFile(documentPath: String): List<ProvenanceEntry> = database.getEntriesForFile(documentPath)

    /** Commits the store to disk, then [onFlush] emits. */
    suspend fun doFlush() {
        withContext(Dispatchers.IO) { database.flush() }
        flushed.emit(Unit)
    }

    companion object {
        fun getInstance(project: Project): ProvenanceStorage = project.service()
    }
}
