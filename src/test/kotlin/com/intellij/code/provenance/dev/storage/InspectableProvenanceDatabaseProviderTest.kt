/*
 * Opens a test project with the dev module on and then off, and checks which database class the
 * project service gives for inspection. The inspectable MVStore class is expected only when the
 * flag is on.
 */
package com.intellij.code.provenance.dev.storage

import com.intellij.code.provenance.TestProject
import com.intellij.code.provenance.core.events.storage.ProvenanceDatabaseService
import com.intellij.code.provenance.core.events.storage.mvstore.ProvenanceMvStoreDatabase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InspectableProvenanceDatabaseProviderTest {
    @Test
    fun `the dev module makes the project database inspectable`() {
        fun databaseClass(devModule: Boolean) =
            TestProject(mapOf("a.txt" to "a\n"), mapOf("code.provenance.dev.module.enabled" to devModule)).use {
                // The class is read inside use, while the project is still open.
                ProvenanceDatabaseService.getInstance(it.project).getDatabaseForInspection()::class
            }
        assertEquals(InspectableProvenanceMvStoreDatabase::class, databaseClass(true))
        assertEquals(ProvenanceMvStoreDatabase::class, databaseClass(false))
    }
}
