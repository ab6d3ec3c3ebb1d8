/*
 * Types one line and pastes two more after it in a one-line file, then checks the uncommitted
 * authorship report for per-line origins and totals.
 */
package com.intellij.code.provenance.dev.actions

import com.intellij.code.provenance.TestProject
import com.intellij.openapi.actionSystem.AnActionEvent
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExportUncommittedAuthorshipActionTest {
    @Test
    fun `reports typed and pasted lines with their totals`() = TestProject(mapOf("a.txt" to "one\n")).use { t ->
        val editor = t.editor("a.txt")
        t.type(editor, 4, "typed\n")
        // Offset 10 is just after "one\ntyped\n". The "Paste" command marks these two lines as
        // PASTE while they still count as human, so they are 2 of 3 lines, 66.7%.
        t.insert(editor, 10, "pasted\nmore\n", "Paste")
        ExportUncommittedAuthorshipAction().actionPerformed(AnActionEvent(t.project))

        val report = t.openedReport("uncommitted-authorship")
        listOf(
            "Total changed lines: 3", "Human-written lines: 3 (100.0%)", "AI-generated lines: 0 (0.0%)",
            "Line 2 [Human] (TYPING): typed", "Line 3 [Human] (PASTE): pasted", "Line 4 [Human] (PASTE): more",
            "[Human] PASTE: 2 lines (66.7%)", "[Human] TYPING: 1 lines (33.3%)",
        ).forEach { assertTrue(it in report, "$it in\n$report") }
    }
}
