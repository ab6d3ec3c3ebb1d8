/*
 * Attaches a document listener to each main editor of a file that opens while provenance is
 * enabled. Each change the listener hears is tagged with a kind from DocumentChangeKindDetector
 * and passed to ProvenanceEvents. The listener lives until the editor's disposable ends. The flag
 * is checked at editor creation and again on each change, so an editor opened while recording is
 * off never records, even after the flag is turned on.
 */
package com.intellij.code.provenance.core.events

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.events.detection.DocumentChangeKindDetector
import com.intellij.code.provenance.core.events.utils.newEditorDisposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.fileEditor.FileDocumentManager

/**
 * Hands each change made in a main editor of a file, with its detected kind, to [ProvenanceEvents].
 */
class ProvenanceEditorFactoryListener : EditorFactoryListener {

    override fun editorCreated(event: EditorFactoryEvent) {
        if (!ProvenanceRegistry.isProvenanceEnabled()) return
        val editor = event.editor
        val project = editor.project ?: return
        if (editor.editorKind != EditorKind.MAIN_EDITOR || editor.isDisposed || project.isDisposed) return
        val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return

        val listener = object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                // Every editor of a shared document gets its own listener, so without the
                // first-editor check one change would be recorded once per editor.
                if (!ProvenanceRegistry.isProvenanceEnabled() || project.isDisposed || !isFirstEditorOfDocument(editor)) return
                val kind = DocumentChangeKindDetector.detect(project, editor, file, event)
                ProvenanceEvents.getInstance(project).onDocumentChanged(event, kind, file)
            }
        }
        editor.document.addDocumentListener(listener, editor.newEditorDisposable(project))
    }

    /** Where a document has several editors in a project, only the first one records its changes. */
    private fun isFirstEditorOfDocument(editor: Editor): Boolean =
        EditorFactory.getInstance().allEditors.firstOrNull {
            // Compares by identity, and the first matching main editor in the factory's list wins.
            it.document === editor.document && it.project === editor.project && it.editorKind == EditorKind.MAIN_EDITOR
        } === editor
}
