// Stand-in for the IntelliJ Platform: document and editor factory events, written from the plugin's callers.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory

/** [oldFragment] at [offset] of [document] is replaced by [newFragment]. */
open class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) {
    val oldLength: Int get() = oldFragment.length
    val newLength: Int get() = newFragment.length
}

interface DocumentListener {
    fun beforeDocumentChange(event: DocumentEvent) {}
    fun documentChanged(event: DocumentEvent) {}
}

/**
 * No bulk-update callbacks here, unlike the platform's interface.
 */
interface BulkAwareDocumentListener : DocumentListener

class EditorFactoryEvent(val factory: EditorFactory, val editor: Editor)

interface EditorFactoryListener {
    fun editorCreated(event: EditorFactoryEvent) {}
    fun editorReleased(event: EditorFactoryEvent) {}
}
