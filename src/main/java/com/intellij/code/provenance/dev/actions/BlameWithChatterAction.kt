/*
 * Adds a dev action that runs the chatter tool's blame command on the selected local file within
 * its Git repository and shows the output in a new scratch file. On click it records a timestamp
 * and launches a coroutine on the provenance events scope. That coroutine builds a text report and
 * passes it to openInScratch, which switches to the EDT to create, fill and open the scratch file.
 * A missing repository or binary becomes report text instead of aborting. update repeats the file
 * checks and adds the provenance and dev-actions registry flags.
 */
package com.intellij.code.provenance.dev.actions

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.chatter.ChatterRunner
import com.intellij.code.provenance.core.events.ProvenanceEvents
import com.intellij.code.provenance.dev.ProvenanceDevRegistry
import com.intellij.ide.scratch.ScratchRootType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Clock
import com.intellij.openapi.vfs.VirtualFile
import git4idea.repo.GitRepositoryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Runs `chatter blame <file> --repo=<repoRoot>` and opens the result in a scratch file.
 */
class BlameWithChatterAction : AnAction(), DumbAware {

  /**
   * update is called on a background thread instead of the EDT.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    // Same guards as update: only local, non-directory files are blamed, which the toNioPath call
    // below depends on.
    if (file.isDirectory || !file.isInLocalFileSystem) return

    // Taken at click time, so the scratch file name shows when the user asked, not when chatter
    // finished.
    val currentTimeMillis = Clock.getTime()
    ProvenanceEvents.getInstance(project).scope.launch {
      val content = runChatterBlame(project, file) ?: return@launch
      openInScratch(project, file.name, content, currentTimeMillis)
    }
  }

  private fun runChatterBlame(project: Project, file: VirtualFile): String? {
    val repoRoot: Path? = GitRepositoryManager.getInstance(project)
      .getRepositoryForFile(file)?.root?.toNioPath()

    // Returned as content instead of null, so the user still gets a scratch file explaining why
    // blame could not run.
    if (repoRoot == null) {
      LOG.warn("No git repository found for ${file.path}")
      return "No git repository found for ${file.path}"
    }

    val runner = ChatterRunner.fromProvider()
    if (runner == null) {
      LOG.warn("Chatter binary is unavailable")
      return "Chatter binary is unavailable on this platform"
    }

    val filePath = file.toNioPath()
    // The repository root goes both into the --repo argument and into run's second argument.
    val result = runner.run(listOf("blame", filePath.toString(), "--repo=$repoRoot"), repoRoot)

    // The report starts with the echoed command and a status line such as exit=0 timedOut=false,
    // then an 80-character rule, then stdout if non-empty, then stderr under its own header if
    // non-empty.
    return buildString {
      appendLine("$ chatter blame $filePath --repo=$repoRoot")
      appendLine("exit=${result.exitCode} timedOut=${result.timedOut}")
      appendLine("=".repeat(80))
      if (result.stdout.isNotEmpty()) appendLine(result.stdout)
      if (result.stderr.isNotEmpty()) {
        appendLine("--- stderr ---")
        appendLine(result.stderr)
      }
    }
  }

  private suspend fun openInScratch(project: Project, sourceName: String, content: String, currentTimeMillis: Long) {
    withContext(Dispatchers.EDT) {
      // Gives names like chatter-blame-Foo.kt-<yyyy-MM-dd_HH-mm-ss>.txt, with dashes and an
      // underscore so no colons appear in the file name.
      val sdf = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
      val fileName = "chatter-blame-$sourceName-${sdf.format(Date(currentTimeMillis))}.txt"
      val scratchFile = ScratchRootType.getInstance().createScratchFile(
        project, fileName, PlainTextLanguage.INSTANCE, content
      ) ?: return@withContext

      writeAction {
        scratchFile.setBinaryContent(content.toByteArray())
      }

      FileEditorManager.getInstance(project).openFile(scratchFile, true)
    }
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
    e.presentation.isEnabledAndVisible = project != null
                                         && file != null
                                         && !file.isDirectory
                                         && file.isInLocalFileSystem
                                         && ProvenanceRegistry.isProvenanceEnabled()
                                         && ProvenanceDevRegistry.enabledDevActions
  }
}
