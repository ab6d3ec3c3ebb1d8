package com.intellij.code.provenance

import com.intellij.code.provenance.dev.report.flushChanges
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** Polls [value] until it gives non-null, for up to ten seconds. */
fun <T : Any> waitFor(value: () -> T?): T {
    // Checked about every 20 ms; a non-null result ends the wait at once.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        value()?.let { return it }
        Thread.sleep(20)
    }
    // An AssertionError makes a timeout fail the test instead of hanging it.
    throw AssertionError("Timed out waiting")
}

/**
 * A project opened by the stand-in on a temporary git repository whose [files] are committed,
 * with the registry [flags] set until [close]; edits run in commands, as the IDE makes them.
 */
class TestProject(files: Map<String, String>, private val flags: Map<String, Any> = emptyMap()) : AutoCloseable {
    val dir: Path = Files.createTempDirectory("provenance")
    /**
     * Read before init sets the flags, so close can put back the earlier values.
     */
    private val saved = flags.keys.associateWith { Registry.get(it).asString() }

    init {
        flags.forEach { (key, value) -> Registry.get(key).setValue(value.toString()) }
        // The files are committed, so they have a committed version to compare against.
        git("init", "-q")
        // Parent directories are made first, so names with subfolders work.
        files.forEach { (name, text) -> Files.writeString(dir.resolve(name).also { Files.createDirectories(it.parent) }, text) }
        git("add", "-A")
        // The identity is passed per command, as a fresh repository may have no user configured.
        git("-c", "user.name=Test", "-c", "user.email=test@example.com", "commit", "-q", "-m", "initial")
    }

    /**
     * Declared after init, so the project opens only once the repository and files exist.
     */
    val project: Project = ProjectManager.getInstance().openProject(dir)
    private val editors = mutableListOf<Editor>()

    /**
     * Throws if the VFS cannot find the file.
     */
    fun file(name: String): VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name))!!

    /** An editor of [name], made through the EditorFactory so that plugin.xml's listeners get it. */
    fun editor(name: String): Editor =
        EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file(name))!!, project)
            .also { editors += it }

    /** Inserts [text] at [offset] within the command [command] ("Typing", "Paste", ...). */
    fun insert(editor: Editor, offset: Int, text: String, command: String? = "Typing") =
        CommandProcessor.getInstance().executeCommand(project, { editor.document.insertString(offset, text) }, command, null)

    /** Types [text] one character at a time at [offset]. */
    fun type(editor: Editor, offset: Int, text: String) = text.forEachIndexed { i, c -> insert(editor, offset + i, c.toString()) }

    /** Saves the documents and flushes the recorded entries to the store, as the reports do. */
    fun flush() = runBlocking { flushChanges(project) }

    /** The text of the report that an action opened in a tab, its file name starting with [prefix]. */
    fun openedReport(prefix: String): String = waitFor {
        // The report may open after actionPerformed returns, so the tab is polled for.
        FileEditorManager.getInstance(project).openFiles.firstOrNull { it.name.startsWith(prefix) }
    }.let { String(it.contentsToByteArray()) }

    fun git(vararg args: String): String {
        val process = ProcessBuilder(listOf("git") + args).directory(dir.toFile()).redirectErrorStream(true).start()
        // The output is read before waitFor so a full pipe cannot stall git; a non-zero exit fails
        // with that output.
        return process.inputStream.bufferedReader().readText().also { check(process.waitFor() == 0) { it } }
    }

    override fun close() {
        // Editors are released while their project is still open; the registry is restored before
        // the directory is deleted.
        editors.forEach { EditorFactory.getInstance().releaseEditor(it) }
        ProjectManager.getInstance().closeProject(project)
        saved.forEach { (key, value) -> Registry.get(key).setValue(value) }
        dir.toFile().deleteRecursively()
    }
}
