// Stand-in for the Git plugin of the IntelliJ Platform: repositories, written from the plugin's callers.
package git4idea.repo

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import git4idea.runGit
import java.nio.file.Path

class GitRepository(val root: VirtualFile)

class GitRepositoryManager private constructor() {
    /** The repository whose work tree holds [file]; null outside one. */
    fun getRepositoryForFile(file: VirtualFile): GitRepository? {
        val dir = if (file.isDirectory) file.toNioPath() else file.toNioPath().parent ?: return null
        val top = runGit(dir, "rev-parse", "--show-toplevel")?.trim() ?: return null
        return LocalFileSystem.getInstance().findFileByNioFile(Path.of(top))?.let(::GitRepository)
    }

    companion object {
        fun getInstance(project: Project): GitRepositoryManager = project.service()
    }
}
