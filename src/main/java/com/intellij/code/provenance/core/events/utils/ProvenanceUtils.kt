package com.intellij.code.provenance.core.events.utils

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.ProvenanceEvents
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vcs.VcsException
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private val LOG = Logger.getInstance("#com.intellij.code.provenance.core.events.utils")

/**
 * The content hash (64-bit FNV-1a over the chars) shared by the recording and the analysis.
 */
fun contentHash(text: CharSequence): Long {
    var hash = -3750763034362895579L // 0xcbf29ce484222325
    for (i in 0 until text.length) {
        hash = (hash xor text[i].code.toLong()) * 0x100000001b3L
    }
    return hash
}

/**
 * The content of this revision of [file], or null where it can't be read.
 */
fun ContentRevision.retrieveContent(file: VirtualFile): CharSequence? = try {
    content
} catch (e: VcsException) {
    LOG.warn("Cannot read a revision of ${file.path}", e)
    null
}

/**
 * The current text of the file at [ProvenanceEntry.ContentChangeByLocalHistory.documentPath]
 * while its content hash still equals [ProvenanceEntry.ContentChangeByLocalHistory.contentId], else null.
 */
fun ProvenanceEntry.ContentChangeByLocalHistory.getContent(): String? {
    val file = LocalFileSystem.getInstance().findFileByPath(documentPath) ?: return null
    val text = runCatching { String(file.contentsToByteArray(), Charsets.UTF_8) }.getOrNull() ?: return null
    return text.takeIf { contentHash(it) == contentId }
}

/**
 * A disposable disposed when this editor is released or when [parent] is disposed.
 */
fun Editor.newEditorDisposable(parent: Disposable?): Disposable {
    val disposable = Disposer.newDisposable(parent)
    val editor = this
    EditorFactory.getInstance().addEditorFactoryListener(object : EditorFactoryListener {
        override fun editorReleased(event: EditorFactoryEvent) {
            if (event.editor === editor) Disposer.dispose(disposable)
        }
    }, disposable)
    return disposable
}

/**
 * Launches [block] in the scope of [ProvenanceEvents] under background progress titled [title].
 */
fun runInSuspendContext(project: Project, title: String, block: suspend CoroutineScope.() -> Unit): Job =
    ProvenanceEvents.getInstance(project).scope.launch {
        withBackgroundProgress(project, title, block)
    }
