// Stand-in for the IntelliJ Platform: FileEditorManager, written from the plugin's callers.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the files opened in a project; the stand-in IDE sets [onOpen] to show each in a tab. */
class FileEditorManager private constructor() {
    private val files = CopyOnWriteArrayList<VirtualFile>()

    var onOpen: ((VirtualFile) -> Unit)? = null

    val openFiles: Array<VirtualFile> get() = files.toTypedArray()

    fun openFile(file: VirtualFile, focusEditor: Boolean): Array<*> {
        files.addIfAbsent(file)
        onOpen?.invoke(file)
        return emptyArray<Any>()
    }

    companion object {
        fun getInstance(project: Project): FileEditorManager = project.service()
    }
}
