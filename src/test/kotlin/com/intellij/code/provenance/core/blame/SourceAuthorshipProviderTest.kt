/*
 * Checks that SourceAuthorshipProvider gives changed lines their recorded kind only when the
 * stored document changes lead to the given content, and UNKNOWN otherwise.
 */
package com.intellij.code.provenance.core.blame

import com.intellij.code.provenance.DocumentChangesKind.TYPING
import com.intellij.code.provenance.DocumentChangesKind.UNKNOWN
import com.intellij.code.provenance.TestProject
import com.intellij.code.provenance.info.LineAuthorship
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SourceAuthorshipProviderTest {
    @Test
    fun `lines are UNKNOWN when the recorded changes do not lead to the content`() {
        TestProject(mapOf("a.txt" to "one\ntwo\n")).use { p ->
            val editor = p.editor("a.txt")
            p.type(editor, 0, "x")
            p.flush()
            val provider = SourceAuthorshipProvider.getInstance(p.project)
            val file = p.file("a.txt")
            val recorded = provider.computeAuthorshipInfo("one\ntwo\n", editor.document.text, file)
            assertEquals(listOf(LineAuthorship(0, TYPING)), recorded.lines)

            // changed on disk outside the editor
            Files.writeString(p.dir.resolve("a.txt"), "xone\ntwo\nthree\n")
            val after = String(file.contentsToByteArray())
            val unrecorded = provider.computeAuthorshipInfo("one\ntwo\n", after, file)
            assertEquals(listOf(LineAuthorship(0, UNKNOWN), LineAuthorship(2, UNKNOWN)), unrecorded.lines)
        }
    }
}
