/*
 * Types five characters at the start of the second line with pauses between them, then runs the
 * line edit pace export. It parses the opened report table into a map from line text to its author
 * and time cells.
 */
package com.intellij.code.provenance.dev.actions

import com.intellij.code.provenance.TestProject
import com.intellij.openapi.actionSystem.AnActionEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExportLineEditPaceActionTest {
    @Test
    fun `gives edit time and human to the edited lines only`() = TestProject(mapOf("a.txt" to "one\ntwo\n")).use { t ->
        val editor = t.editor("a.txt")
        "typed".forEachIndexed { i, c ->
            Thread.sleep(30)
            // Offset 4 is the start of "two", so the text becomes "one\ntypedtwo\n". The 30 ms
            // sleeps make the recorded edit time non-zero.
            t.insert(editor, 4 + i, c.toString())
        }
        ExportLineEditPaceAction().actionPerformed(AnActionEvent(t.project))

        val rows = t.openedReport("line-edit-pace").lines().filter { '|' in it && "Format" !in it }
            .associate { row -> row.split('|').map { it.trim() }.let { it[3] to it.subList(1, 3) } }
        assertEquals(listOf("", "0ms"), rows["one"])
        val (human, time) = rows.getValue("typedtwo")
        assertEquals("human", human)
        assertTrue(time != "0ms" && time.endsWith("ms"), time)
    }
}
