/*
 * Runs BlameWithChatterAction on a committed file and on a temporary file outside the repository,
 * and reads each report from the tab the action opens.
 */
package com.intellij.code.provenance.dev.actions

import com.intellij.code.provenance.TestProject
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BlameWithChatterActionTest {
    @Test
    fun `blames a file with chatter and says when it is outside a repository`() =
        TestProject(mapOf("a.txt" to "first\nsecond\n")).use { t ->
            val blame = { file: VirtualFile ->
                BlameWithChatterAction().actionPerformed(AnActionEvent(t.project, mapOf(CommonDataKeys.VIRTUAL_FILE to file)))
                t.openedReport("chatter-blame-${file.name}-")
            }
            val report = blame(t.file("a.txt"))
            // The report echoes the command with the file path and the repository root, followed
            // by exit code 0.
            assertTrue("$ chatter blame ${t.dir.resolve("a.txt")} --repo=${t.dir.toRealPath()}\nexit=0 " in report, report)
            // Each line shows an eight-hex-digit commit id, the author name TestProject commits
            // with, the line number and the line's text.
            assertTrue(Regex("[0-9a-f]{8} Test +1 \\| first\n[0-9a-f]{8} Test +2 \\| second") in report, report)

            val outside = Files.createTempFile("outside", ".txt")
            try {
                val file = LocalFileSystem.getInstance().findFileByNioFile(outside)!!
                // A file outside any git repository gets a message in the report instead of blame
                // output.
                assertTrue("No git repository found for ${file.path}" in blame(file))
            } finally {
                Files.delete(outside)
            }
        }
}
