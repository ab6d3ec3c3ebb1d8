// Stand-in for the IntelliJ Platform: Change, ContentRevision and ChangeListManager, written from the plugin's callers.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.LocalFilePath
import com.intellij.openapi.vcs.VcsException
import com.intellij.openapi.vcs.history.VcsRevisionNumber
import com.intellij.openapi.vfs.VirtualFile
import git4idea.GitRevisionNumber
import git4idea.runGit
import java.nio.file.Files
import java.nio.file.Path
import java.util.Date

interface ContentRevision {
    val file: FilePath
    /** The text of this revision; throws [VcsException] when it can't be read. */
    val content: String?
    val revisionNumber: VcsRevisionNumber
}

/** A file's change: no [beforeRevision] when added, no [afterRevision] when deleted. */
class Change(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?) {
    val virtualFile: VirtualFile? get() = afterRevision?.file?.virtualFile
}

/** The changes of the git repository holding the project's directory, read with the `git` command. */
class ChangeListManager private constructor(private val project: Project) {
    private class HeadRevision(private val root: Path, private val relativePath: String, override val revisionNumber: GitRevisionNumber) : ContentRevision {
        override val file: FilePath = LocalFilePath(root.resolve(relativePath).toString().replace('\\', '/'))
        override val content: String
            get() = runGit(root, "cat-file", "blob", "${revisionNumber.rev}:$relativePath")
                ?: throw VcsException("Cannot read $relativePath at ${revisionNumber.rev}")
    }

    private class CurrentRevision(private val nioPath: Path) : ContentRevision {
        override val file: FilePath = LocalFilePath(nioPath.toString().replace('\\', '/'))
        override val content: String? get() = if (Files.exists(nioPath)) String(Files.readAllBytes(nioPath), Charsets.UTF_8) else null
        override val revisionNumber = object : VcsRevisionNumber {}
    }

    /** Tracked files modified, added or deleted against HEAD; untracked files are left out. */
    val allChanges: Collection<Change>
        get() {
            val root = project.basePath?.let { runGit(Path.of(it), "rev-parse", "--show-toplevel") }?.trim()?.let { Path.of(it) }
                ?: return emptyList()
            val (hash, time) = runGit(root, "show", "-s", "--format=%H %ct", "HEAD")?.trim()?.split(' ') ?: return emptyList()
            val head = GitRevisionNumber(hash, Date(time.toLong() * 1000))
            val diff = runGit(root, "diff", "--name-status", "--no-renames", "-z", "HEAD") ?: return emptyList()
            return diff.split('\u0000').filter { it.isNotEmpty() }.chunked(2).map { (status, path) ->
                Change(
                    if (status == "A") null else HeadRevision(root, path, head),
                    if (status == "D") null else CurrentRevision(root.resolve(path)),
                )
            }
        }

    companion object {
        fun getInstance(project: Project): ChangeListManager = project.service()
    }
}
