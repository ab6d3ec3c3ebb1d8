/*
 * Extension point through which a plugin supplies the provenance database.
 * ProvenanceDatabaseService uses the first enabled provider, calling open and then create if open
 * throws.
 */
package com.intellij.code.provenance.core.events.storage

import com.intellij.code.provenance.core.events.storage.mvstore.ProvenanceMvStoreDatabase
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * Supplies the provenance database; the first enabled provider wins over the plain [ProvenanceMvStoreDatabase].
 */
interface ProvenanceDatabaseProvider {
    val isEnabled: Boolean

    /**
     * The path is null when the project has no base path.
     */
    fun open(dbPath: Path?, project: Project?): ProvenanceMvStoreDatabase

    fun create(dbPath: Path?, project: Project?): ProvenanceMvStoreDatabase

    companion object {
        val EP_NAME = ExtensionPointName<ProvenanceDatabaseProvider>("com.intellij.code.provenance.databaseProvider")
    }
}
