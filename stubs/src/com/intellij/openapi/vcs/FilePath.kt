// Stand-in for the IntelliJ Platform: FilePath and VcsException, written from the plugin's callers.
package com.intellij.openapi.vcs

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** A path that may have no file (e.g. a deleted one). */
interface FilePath {
    val path: String
    val virtualFile: VirtualFile?
}

internal class LocalFilePath(override val path: String) : FilePath {
    override val virtualFile: VirtualFile? get() = LocalFileSystem.getInstance().findFileByPath(path)
}

class VcsException(message: String) : Exception(message)
