// Stand-in for the IntelliJ Platform: scratch files, written from the plugin's callers.
package com.intellij.ide.scratch

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path

/** Scratch files live in one folder: the system property `idea.scratch.dir`, else "scratches" in the temp dir. */
class ScratchRootType private constructor() {
    internal val root: Path
        get() = Path.of(System.getProperty("idea.scratch.dir") ?: Path.of(System.getProperty("java.io.tmpdir"), "scratches").toString())
            .toAbsolutePath().normalize()

    /** Writes [text] to the scratch file [fileName] (replacing one of that name) and returns it. */
    fun createScratchFile(project: Project?, fileName: String, language: Language?, text: String): VirtualFile? {
        val file = Files.createDirectories(root).resolve(fileName)
        Files.writeString(file, text)
        return LocalFileSystem.getInstance().findFileByNioFile(file)
    }

    companion object {
        private val instance = ScratchRootType()

        fun getInstance(): ScratchRootType = instance
    }
}

object ScratchUtil {
    fun isScratch(file: VirtualFile): Boolean = file.toNioPath().startsWith(ScratchRootType.getInstance().root)
}
