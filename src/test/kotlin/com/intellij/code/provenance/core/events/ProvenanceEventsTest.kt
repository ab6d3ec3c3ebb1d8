/*
 * Types and pastes in two editors, then reads the stored entries to check that changes merge, and
 * that a new kind, a new document or a pause longer than MERGE_GAP_MS starts a new entry.
 */
package com.intellij.code.provenance.core.events

import com.intellij.code.provenance.DocumentChangesKind.PASTE
import com.intellij.code.provenance.DocumentChangesKind.TYPING
import com.intellij.code.provenance.TestProject
import com.intellij.code.provenance.core.ProvenanceEntry.DocumentChange
import com.intellij.code.provenance.core.ProvenanceEntry.SingleDocumentChange
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.core.events.utils.contentHash
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProvenanceEventsTest {
    @Test
    fun `consecutive changes merge until another kind, another document or a gap`() {
        TestProject(mapOf("a.txt" to "a\n", "b.txt" to "b\n")).use { p ->
            val a = p.editor("a.txt")
            val b = p.editor("b.txt")
            // These are two one-character Typing commands within the gap, so they merge into one
            // TYPING entry with two inserts.
            p.type(a, 0, "xy")
            p.insert(a, 2, "P", "Paste")
            // This has the same kind as the paste before it but is in another document, so a's
            // pending PASTE is saved first.
            p.insert(b, 0, "q", "Paste")
            // Waiting past MERGE_GAP_MS lets the timer save b's pending entry, so "r" starts a
            // separate one.
            Thread.sleep(ProvenanceEvents.MERGE_GAP_MS + 300)
            p.insert(b, 0, "r", "Paste")
            p.flush()

            fun changes(name: String) =
                ProvenanceStorage.getInstance(p.project).getEntriesForFile(p.file(name).path).map { it as DocumentChange }
            fun insert(offset: Int, text: String) = SingleDocumentChange(offset, 0, text)
            // typing merged with its diff grown, then another kind
            val expectedA = listOf(TYPING to listOf(insert(0, "x"), insert(1, "y")), PASTE to listOf(insert(2, "P")))
            assertEquals(expectedA, changes("a.txt").map { it.kind to it.diff })
            val typed = changes("a.txt")[0]
            // The hashes span the whole merged run: the text before "x" and the text after "y".
            assertEquals(contentHash("a\n") to contentHash("xya\n"), typed.oldContentHash to typed.newContentHash)
            // another document, then a gap
            val expectedB = listOf(PASTE to listOf(insert(0, "q")), PASTE to listOf(insert(0, "r")))
            assertEquals(expectedB, changes("b.txt").map { it.kind to it.diff })
        }
    }
}
