/*
 * Gives the provenance storage layer an inspectable MVStore database while the dev module flag is
 * on; open and create both delegate to the factory functions of
 * InspectableProvenanceMvStoreDatabase.
 */
package com.intellij.code.provenance.dev.storage

import com.intellij.code.provenance.core.events.storage.ProvenanceDatabaseProvider
import com.intellij.code.provenance.core.events.storage.mvstore.ProvenanceMvStoreDatabase
import com.intellij.code.provenance.dev.ProvenanceDevRegistry
import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * Storage provider that uses [InspectableProvenanceMvStoreDatabase] when the dev module is enabled.
 */
class InspectableProvenanceDatabaseProvider : ProvenanceDatabaseProvider {

    override val isEnabled: Boolean
        get() = try {
            ProvenanceDevRegistry.enabledDevModule
        } catch (_: Exception) {
            // Any exception while reading the flag counts as disabled, so this check never throws.
            false
        }

    override fun open(dbPath: Path?, project: Project?): ProvenanceMvStoreDatabase {
        return InspectableProvenanceMvStoreDatabase.open(dbPath, project)
    }

    override fun create(dbPath: Path?, project: Project?): ProvenanceMvStoreDatabase {
        // Unlike open, this first clears existing store artifacts at a non-null dbPath.
        return InspectableProvenanceMvStoreDatabase.create(dbPath, project)
    }
}
