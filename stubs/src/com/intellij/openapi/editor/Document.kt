// Stand-in for the IntelliJ Platform: Document, written from the plugin's callers.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener

/** Editable text; listeners hear each change before and after it is made. See `impl.DocumentImpl`. */
interface Document {
    val text: String
    val charsSequence: CharSequence
    val textLength: Int
    val lineCount: Int
    val modificationStamp: Long
    fun getLineNumber(offset: Int): Int
    fun getLineStartOffset(line: Int): Int
    fun insertString(offset: Int, s: CharSequence)
    fun deleteString(start: Int, end: Int)
    fun replaceString(start: Int, end: Int, s: CharSequence)
    fun setText(text: CharSequence)
    fun addDocumentListener(listener: DocumentListener)
    /** The listener is removed when [parentDisposable] is disposed. */
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
    fun removeDocumentListener(listener: DocumentListener)
}
