// Stand-in for the IntelliJ Platform: Document, written from the plugin's callers.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener

/** Editable text; listeners hear each change before and after it is made. See `impl.DocumentImpl`. */
interface Document {
    val text: String
    val charsSequence: CharSequence
    val textLength: Int
    fun insertString(offset: Int, s: CharSequence)
    fun replaceString(start: Int, end: Int, s: CharSequence)
    fun setText(text: CharSequence)
    fun addDocumentListener(listener: DocumentListener)
    /** The listener is removed when [parentDisposable] is disposed. */
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
    fun removeDocumentListener(listener: DocumentListener)
}
