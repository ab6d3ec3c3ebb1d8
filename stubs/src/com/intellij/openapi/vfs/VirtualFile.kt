// Stand-in for the IntelliJ Platform: VirtualFile, LocalFileSystem and VirtualFileManager, written from the plugin's callers.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.nio.file.Path

/** A file of the local file system; equal to another when their paths are. */
abstract class VirtualFile {
    abstract fun toNioPath(): Path

    val name: String get() = toNioPath().fileName?.toString() ?: ""
    /** The path with '/' separators. */
    val path: String get() = toNioPath().toString().replace('\\', '/')
    val isDirectory: Boolean get() = Files.isDirectory(toNioPath())
    val isInLocalFileSystem: Boolean get() = true
    val parent: VirtualFile? get() = toNioPath().parent?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }

    fun exists(): Boolean = Files.exists(toNioPath())
    fun contentsToByteArray(): ByteArray = Files.readAllBytes(toNioPath())

    /** Writes [content] to disk, reloads the file's unmodified document and publishes [VirtualFileManager.VFS_CHANGES]. */
    fun setBinaryContent(content: ByteArray) {
        val old = if (exists()) contentsToByteArray() else null
        Files.write(toNioPath(), content)
        FileDocumentManager.getInstance().reloadIfUnmodified(this, old)
        VirtualFileManager.fireAfter(mutableListOf(VFileEvent(this)))
    }

    override fun equals(other: Any?) = other is VirtualFile && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = path
}

class LocalFileSystem private constructor() {
    private class LocalFile(private val nioPath: Path) : VirtualFile() {
        override fun toNioPath() = nioPath
    }

    fun findFileByNioFile(path: Path): VirtualFile? =
        path.toAbsolutePath().normalize().takeIf { Files.exists(it) }?.let(::LocalFile)

    fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

    companion object {
        private val instance = LocalFileSystem()

        fun getInstance(): LocalFileSystem = instance
    }
}

object VirtualFileManager {
    /** File changes, published on the message bus of every open project. */
    val VFS_CHANGES = Topic("VFS changes", BulkFileListener::class.java)

    internal fun fireAfter(events: MutableList<VFileEvent>) {
        ProjectManager.getInstance().openProjects.forEach { it.messageBus.syncPublisher(VFS_CHANGES).after(events) }
    }
}
