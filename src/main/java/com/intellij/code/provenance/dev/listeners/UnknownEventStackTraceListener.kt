package com.intellij.code.provenance.dev.listeners

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.events.detection.DocumentChangeKindDetector
import com.intellij.code.provenance.core.events.utils.newEditorDisposable
import com.intellij.code.provenance.dev.ProvenanceDevRegistry
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.application

internal val LOG = Logger.getInstance(UnknownEventStackTraceListener::class.java)

/**
 * Logs the stack trace of document changes whose kind cannot be detected.
 */
class UnknownEventStackTraceListener : EditorFactoryListener {

  override fun editorCreated(event: EditorFactoryEvent) {
    // Editors created while any of these flags is off never get a listener, even if the flags are
    // enabled later.
    if (!ProvenanceRegistry.isProvenanceEnabled()) return
    if (!ProvenanceDevRegistry.enabledDevModule) return
    if (!ProvenanceDevRegistry.shouldGenerateStackTraceForUnknownEvents) return

    val editor = event.editor
    val project = editor.project
    if (project == null || editor.isDisposed) return
    // In unit test mode editors of any kind get the listener, not just main editors.
    if (!editorTypeSupported(editor) && !application.isUnitTestMode) return

    if (project.isDisposed) return

    val virtualFile = FileDocumentManager.getInstance().getFile(editor.document)
    // A document with no backing file is logged as "Unknown".
    val filePath = virtualFile?.path ?: "Unknown"

    val listener = object : BulkAwareDocumentListener {
      override fun documentChanged(documentEvent: DocumentEvent) {
        // The flags above are read only when an editor is created, so this listener stays attached
        // after the setting is turned off; this check stops logging then.
        if (!ProvenanceDevRegistry.shouldGenerateStackTraceForUnknownEvents) return

        val kind = DocumentChangeKindDetector.detect(
          project,
          editor,
          virtualFile,
          documentEvent
        )

        if (kind == DocumentChangesKind.UNKNOWN) {
          // Captured on the thread delivering the event, so the trace shows the code that modified
          // the document.
          val stackTrace = Thread.currentThread().stackTrace
          val stackTraceString = stackTrace.joinToString("\n") { "  at $it" }

          LOG.warn(
            """
            |Unknown document change event detected:
            |  File: $filePath
            |  Offset: ${documentEvent.offset}
            |  Old length: ${documentEvent.oldLength}
            |  New fragment: ${documentEvent.newFragment.take(100)}${if (documentEvent.newFragment.length > 100) "..." else ""}
            |Stack trace:
            |$stackTraceString
          """.trimMargin()
          )
        }
      }
    }

    // The listener stays registered for as long as this disposable lives.
    val disposable = editor.newEditorDisposable(null)
    editor.document.addDocumentListener(listener, disposable)
  }

  private fun editorTypeSupported(editor: Editor): Boolean {
    val kind = editor.editorKind
    return kind == EditorKind.MAIN_EDITOR
  }

}
