/*
 * Creates a plain-text scratch file whose name is built from a prefix and a formatted timestamp,
 * writes the given content into it inside a write action, and opens it in the editor with focus.
 * If the scratch file cannot be created, it stops there and opens nothing.
 */
package com.intellij.code.provenance.dev.actions

import com.intellij.ide.scratch.ScratchRootType
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ExportLineEditPaceActionCreateScratchFileClosure(
  private val timestamp: Long,
  private val project: Project,
  private val content: String,
  private val fileNamePrefix: String = "line-edit-pace",
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
    // The timestamp is formatted in the default time zone, using only hyphens and one underscore,
    // so the name contains no colons or spaces.
    val fileName = "$fileNamePrefix-${dateFormat.format(Date(timestamp))}.txt"
    // Try to create a scratch file
    val scratchFile = ScratchRootType.getInstance()
      .createScratchFile(project, fileName, PlainTextLanguage.INSTANCE, content) ?: return

    // Save the content to the created scratch file
    writeAction {
      // Kotlin's toByteArray encodes as UTF-8, and changing the virtual file's content has to
      // happen inside the write action.
      scratchFile.setBinaryContent(content.toByteArray())
    }

    // Open the file in the editor
    FileEditorManager.getInstance(project).openFile(scratchFile, true)
  }
}
