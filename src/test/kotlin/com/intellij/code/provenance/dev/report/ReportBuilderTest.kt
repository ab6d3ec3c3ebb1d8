/*
 * Builds authorship reports from one changed file with no lines and from no files at all. It
 * checks that every percentage comes out as 0.0% rather than NaN from dividing by zero lines.
 */
package com.intellij.code.provenance.dev.report

import com.intellij.code.provenance.info.ChangedAuthorshipInfo
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class ReportBuilderTest {
  @Test
  fun `percentages are 0 without changed lines`() {
    // A real temp file is needed because the virtual file is looked up on disk. It is deleted in
    // finally.
    val path = Files.createTempFile("empty", ".txt")
    try {
      val file = LocalFileSystem.getInstance().findFileByNioFile(path)!!
      val report = buildAuthorshipReport(listOf(ChangedAuthorshipInfo(file, "", emptyList())), 0, 1000)
      assertFalse("NaN" in report, report)
      assertEquals(
        listOf(
          "AI-generated lines: 0 (0.0%)", "Human-written lines: 0 (0.0%)", "AI-generated: 0 (0.0%)", "Human-written: 0 (0.0%)",
        ),
        report.lines().map { it.trim() }.filter { it.endsWith("%)") },
      )
      assertFalse("NaN" in buildAuthorshipReport(emptyList(), 0, 1000))
    } finally {
      Files.delete(path)
    }
  }
}
