// Stand-in for the IntelliJ Platform: FileDocumentManager, written from the plugin's callers.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/** One document per file, its text loaded from disk (UTF-8) on first request. */
class FileDocumentManager private constructor() {
    private val documents = ConcurrentHashMap<String, Document>()
    private val files = ConcurrentHashMap<Document, VirtualFile>()

    fun getDocument(file: VirtualFile): Document? {
        if (file.isDirectory || !file.exists()) return null
        return documents.computeIfAbsent(file.path) {
            DocumentImpl(String(file.contentsToByteArray(), Charsets.UTF_8)).also { files[it] = file }
        }
    }

    fun getFile(document: Document): VirtualFile? = files[document]

    /** Writes the document to its file, where it still exists, when their texts differ. */
    fun saveDocument(document: Document) {
        val file = files[document] ?: return
        val bytes = document.text.toByteArray(Charsets.UTF_8)
        if (file.exists() && !bytes.contentEquals(file.contentsToByteArray())) file.setBinaryContent(bytes)
    }

    fun saveAllDocuments() = files.keys.forEach(::saveDocument)

    internal fun reloadIfUnmodified(file: VirtualFile, oldContent: ByteArray?) {
        val document = documents[file.path] ?: return
        if (oldContent != null && document.text == String(oldContent, Charsets.UTF_8)) {
            document.setText(String(file.contentsToByteArray(), Charsets.UTF_8))
        }
    }

    companion object {
        private val instance = FileDocumentManager()

        fun getInstance(): FileDocumentManager = instance
    }
}
