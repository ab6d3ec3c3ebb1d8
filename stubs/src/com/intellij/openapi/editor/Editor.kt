// Stand-in for the IntelliJ Platform: Editor and EditorFactory, written from the plugin's callers.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

enum class EditorKind { UNTYPED, MAIN_EDITOR, DIFF, PREVIEW, CONSOLE }

interface Editor {
    val project: Project?
    val document: Document
    val editorKind: EditorKind
    val isDisposed: Boolean
}

/** Makes and releases editors, telling the editorFactoryListeners of plugin.xml and the added listeners. */
class EditorFactory private constructor() {
    /**
     * In this stub an editor holds only its document, project and kind and has no component, caret
     * or view, unlike the platform's editor, which has all three.
     */
    private class EditorImpl(override val document: Document, override val project: Project?, override val editorKind: EditorKind) : Editor {
        @Volatile
        override var isDisposed = false
    }

    private val editors = CopyOnWriteArrayList<Editor>()
    private val listeners = CopyOnWriteArrayList<EditorFactoryListener>()
    private val pluginListeners = ExtensionPointName<EditorFactoryListener>("com.intellij.editorFactoryListener")

    val allEditors: Array<Editor> get() = editors.toTypedArray()

    fun createEditor(document: Document, project: Project?, kind: EditorKind = EditorKind.MAIN_EDITOR): Editor {
        val editor = EditorImpl(document, project, kind)
        editors += editor
        fire(editor) { editorCreated(it) }
        return editor
    }

    fun releaseEditor(editor: Editor) {
        if (!editors.remove(editor)) return
        fire(editor) { editorReleased(it) }
        (editor as EditorImpl).isDisposed = true
    }

    fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable) {
        listeners += listener
        Disposer.register(parentDisposable) { listeners -= listener }
    }

    private fun fire(editor: Editor, call: EditorFactoryListener.(EditorFactoryEvent) -> Unit) {
        val event = EditorFactoryEvent(this, editor)
        (pluginListeners.extensionList + listeners).forEach { it.call(event) }
    }

    companion object {
        private val instance = EditorFactory()

        fun getInstance(): EditorFactory = instance
    }
}
