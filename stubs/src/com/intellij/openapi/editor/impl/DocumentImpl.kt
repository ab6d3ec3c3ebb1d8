// Stand-in for the IntelliJ Platform: DocumentImpl, written from the plugin's callers.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/** A [Document] over a StringBuilder; lines are separated by '\n'. */
class DocumentImpl(text: CharSequence) : Document {
    private val chars = StringBuilder(text)
    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    override val text: String get() = chars.toString()
    override val charsSequence: CharSequence get() = text
    override val textLength: Int get() = chars.length

    override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
    override fun setText(text: CharSequence) = replaceString(0, chars.length, text)

    /**
     * Unlike the platform's DocumentImpl, which asserts write access before changing text, this
     * stub replaces the text from any thread without that check.
     */
    override fun replaceString(start: Int, end: Int, s: CharSequence) {
        val event = DocumentEvent(this, start, chars.substring(start, end), s.toString())
        listeners.forEach { it.beforeDocumentChange(event) }
        chars.replace(start, end, event.newFragment.toString())
        listeners.forEach { it.documentChanged(event) }
    }

    override fun addDocumentListener(listener: DocumentListener) {
        listeners += listener
    }

    override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners += listener
        Disposer.register(parentDisposable) { removeDocumentListener(listener) }
    }

    override fun removeDocumentListener(listener: DocumentListener) {
        listeners -= listener
    }
}
