/*
 * Drives DatabaseLookupPresenter against a test project's provenance database through a recording
 * view that keeps the last results and details and fails on any error. The first test types two
 * characters, lists the id map, opens the entry's JSON, and follows the file map's reference back
 * to the same entry. It also checks database availability with the dev module on and off. The
 * second test writes an undecodable value straight into the store file, then saves an idle entry
 * through project storage, and expects an error row beside it.
 */
package com.intellij.code.provenance.dev.view.dblookup

import com.intellij.code.provenance.TestProject
import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.core.events.storage.mvstore.ProvenanceMapName
import com.intellij.code.provenance.core.events.storage.mvstore.openStore
import com.intellij.code.provenance.dev.view.dblookup.models.InspectionResult
import com.intellij.code.provenance.dev.view.dblookup.presenter.DatabaseLookupPresenter
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DatabaseLookupPresenterTest {
    private val devModule = mapOf("code.provenance.dev.module.enabled" to true)

    @Test
    fun `lists entries with previews, shows decoded JSON, follows references, and reports no database with the module off`() {
        TestProject(mapOf("a.txt" to "hello\n"), devModule).use { p ->
            p.type(p.editor("a.txt"), 0, "xy")
            p.flush()
            val view = RecordingView()
            val presenter = DatabaseLookupPresenter(p.project, view)
            runBlocking {
                presenter.loadEntries(ProvenanceMapName.ENTRIES_BY_ID, null)
                // Two typed characters give a single DocumentChange entry, whose diff holds one
                // fragment per character.
                val entry = view.results.single() as InspectionResult.EntryResult
                assertEquals("DocumentChange | ${p.file("a.txt").path}", entry.preview)

                presenter.showResultDetails(entry)
                // Takes the text between the "diff" array's opening bracket and the next closing
                // bracket. This relies on pretty-printed JSON with one field per line.
                val diff = view.details.substringAfter("\"diff\": [").substringBefore("]")
                val fragments = diff.lines().filter { "newFragment" in it }.map { it.substringAfter(": ") }
                assertEquals(listOf("\"x\"", "\"y\""), fragments)

                presenter.loadEntries(ProvenanceMapName.ENTRIES_BY_FILE, null)
                // Details are cleared first, so the check below proves that followReference showed
                // details again.
                view.details = ""
                presenter.followReference(view.results.single() as InspectionResult.ReferenceResult)
                // Following the file map's single reference leads to the same entry that the id
                // map listed.
                assertEquals(listOf(entry), view.results)
                assertTrue("\"diff\": [" in view.details, view.details)
                assertTrue(presenter.checkDatabaseAvailability())
            }
        }
        // With no flags, the dev module is off, so checkDatabaseAvailability must return false.
        TestProject(mapOf("a.txt" to "hello\n")).use { p ->
            assertFalse(runBlocking { DatabaseLookupPresenter(p.project, RecordingView()).checkDatabaseAvailability() })
        }
    }

    @Test
    fun `an undecodable value is listed as an error with its byte preview`() {
        TestProject(mapOf("a.txt" to "hello\n"), devModule).use { p ->
            val garbage = ByteArray(33) { it.toByte() }
            // Opens the project's MVStore file directly and puts 33 raw bytes under id 1, then
            // commits and closes it before storage saves the idle entry.
            openStore(p.dir.resolve(".idea/code-provenance.mv")).apply {
                openMap<Long, ByteArray>(ProvenanceMapName.ENTRIES_BY_ID.mapName)[1L] = garbage
                commit()
                close()
            }
            ProvenanceStorage.getInstance(p.project).save(ProvenanceEntry.Idle(5))
            val view = RecordingView()
            runBlocking { DatabaseLookupPresenter(p.project, view).loadEntries(ProvenanceMapName.ENTRIES_BY_ID, null) }

            val (error, idle) = view.results
            error as InspectionResult.ErrorResult
            // The preview shows the first 32 bytes as two-digit hex pairs, then the total length.
            // So 33 bytes give 32 pairs followed by "... (33 bytes)".
            assertEquals((0 until 32).joinToString(" ") { "%02x".format(it) } + "... (33 bytes)", error.preview)
            assertTrue(garbage.contentEquals(error.rawBytes))
            // An idle entry has no file, so its preview shows N/A after the type.
            assertEquals("Idle | N/A", idle.preview)
        }
    }

    private class RecordingView : DatabaseLookupPresenter.DatabaseLookupView {
        var results = emptyList<InspectionResult>()
        var details = ""

        override suspend fun showLoading(loading: Boolean) {}
        override suspend fun showResults(results: List<InspectionResult>) { this.results = results }
        /**
         * Any error the presenter reports fails the test at once.
         */
        override suspend fun showError(message: String) = throw AssertionError(message)
        override suspend fun showDetails(details: String) { this.details = details }
        override suspend fun updateStatusBar(message: String) {}
    }
}
