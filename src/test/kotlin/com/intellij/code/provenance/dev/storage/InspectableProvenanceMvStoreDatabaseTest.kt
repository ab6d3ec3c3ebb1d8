/*
 * Saves five idle entries into an inspectable database created with null arguments. It then scans
 * the ascending timestamp map by key prefix, start key and limit, and scans the id map by limit
 * and start key.
 */
package com.intellij.code.provenance.dev.storage

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.storage.mvstore.ProvenanceMapName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InspectableProvenanceMvStoreDatabaseTest {
    @Test
    fun `scanMap keeps to the prefix, starts at afterKey and stops at the limit`() {
        val database = InspectableProvenanceDatabaseProvider().create(null, null) as InspectableProvenanceMvStoreDatabase
        listOf(500L, 1000, 1001, 1002, 2000).forEach { database.save(ProvenanceEntry.Idle(it)) }

        fun timestamps(prefix: String?, limit: Int, afterKey: String?) =
            database.scanMap(ProvenanceMapName.ENTRIES_BY_TIMESTAMP_ASC, prefix, limit, afterKey)
                .map { (key, _) -> (key as String).substringBefore(":").toLong() }
        // Timestamp keys start with the timestamp zero-padded to 19 digits. This 18-character
        // prefix matches the first 18 digits of 1000 through 1009, so 500 and 2000 fall outside
        // it.
        val prefix = "100".padStart(18, '0') // the keys of timestamps 1000..1009
        assertEquals(listOf(1000L, 1001, 1002), timestamps(prefix, 10, null))
        assertEquals(listOf(1000L, 1001), timestamps(prefix, 2, null))
        // The start key is inclusive: starting at the key of 1001 returns 1001 itself.
        assertEquals(listOf(1001L, 1002), timestamps(prefix, 10, "1001".padStart(19, '0')))
        // Without a prefix the scan runs past 1002 to 2000, still starting at 1001.
        assertEquals(listOf(1001L, 1002, 2000), timestamps(null, 10, "1001".padStart(19, '0')))

        fun ids(limit: Int, afterKey: String?) =
            database.scanMap(ProvenanceMapName.ENTRIES_BY_ID, "9", limit, afterKey).map { it.first }
        assertEquals(listOf(3L, 4L), ids(2, "3"))
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), ids(10, null))
        database.close()
    }
}
