/*
 * Builds a Swing detail view for a change entry that carries free-form detail text: a bold heading
 * over an HTML pane showing the escaped text, then a summary heading over a panel that starts with
 * an animated loading label. If a project is open, a coroutine on the application scope swaps that
 * loading label on the UI dispatcher, or shows a failure label if the swap throws. toString
 * formats the same fields, plus details, through a bundle message.
 */
package com.intellij.code.provenance.dev.view.presenter

import com.intellij.code.provenance.dev.ProvenanceDevBundle
import com.intellij.code.provenance.dev.view.codeProvenanceViewAppScope
import com.intellij.openapi.application.UI
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBHtmlPane
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends ChangePresenter with a details string that is shown in the detail view and passed to
 * toString.
 */
class ChangePresenterWithDetails(
  id: Int,
  val details: String,
  caption: String,
  kind: ChangeKind,
  timestamp: Long,
) : ChangePresenter(id, caption, kind, timestamp) {

  override fun getDetails(project: Project): Component? {

    // The vertical BoxLayout stacks headings and panels in the order they are added, and each
    // child sets LEFT_ALIGNMENT so they share one left edge.
    val panel = JPanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      border = JBUI.Borders.empty(5)
    }

    // details section
    val detailsPanel = JPanel(BorderLayout()).apply {
      alignmentX = Component.LEFT_ALIGNMENT
      border = JBUI.Borders.emptyLeft(10)
    }
    val detailsLabel = JBLabel(ProvenanceDevBundle.message("provenance.dev.presenter.details.label")).apply {
      font = font.deriveFont(java.awt.Font.BOLD)
      alignmentX = Component.LEFT_ALIGNMENT
    }
    panel.add(detailsLabel)
    JBHtmlPane().apply {
      isOpaque = false
      // Replacing & first matters, because doing it after < would turn "&lt;" into "&amp;lt;". For
      // example, "a<b\nc" becomes "a&lt;b\n<br>c", so markup shows literally and line breaks
      // survive HTML rendering.
      val htmlText = details.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "\n<br>")
      text = htmlText
      detailsPanel.add(this, BorderLayout.CENTER)
    }
    panel.add(detailsPanel)

    // Summary placeholder
    val summaryLabel = JBLabel(ProvenanceDevBundle.message("provenance.dev.presenter.summary.label")).apply {
      font = font.deriveFont(java.awt.Font.BOLD)
      alignmentX = Component.LEFT_ALIGNMENT
    }
    panel.add(summaryLabel)

    val summaryPanel = JPanel(BorderLayout()).apply {
      alignmentX = Component.LEFT_ALIGNMENT
      border = JBUI.Borders.emptyLeft(10)

      // show loading indicator initially
      val loadingPanel = JPanel(FlowLayout(FlowLayout.LEFT))
      val loadingLabel = JBLabel(ProvenanceDevBundle.message("provenance.dev.presenter.summary.loading")).apply {
        icon = AnimatedIcon.Default()
      }
      loadingPanel.add(loadingLabel)
      add(loadingPanel, BorderLayout.CENTER)
    }
    panel.add(summaryPanel)


    // Replace the loading indicator asynchronously, but only while some project is open
    ProjectManager.getInstance().openProjects.firstOrNull() ?: return panel
    // Runs on the application-wide scope, not on one tied to the given project.
    codeProvenanceViewAppScope.launch {
      try {
        withContext(Dispatchers.UI) {
          // replace summary panel contents
          summaryPanel.removeAll()
          JBHtmlPane().apply {
            isOpaque = false
            text = ""
            summaryPanel.add(this, BorderLayout.CENTER)
          }
          summaryPanel.revalidate()
          summaryPanel.repaint()
        }
      } catch (e: Exception) {
        // show error message in UI
        withContext(Dispatchers.UI) {
          summaryPanel.removeAll()
          JBLabel(ProvenanceDevBundle.message("provenance.dev.presenter.summary.failed", e.message ?: "")).apply {
            summaryPanel.add(this, BorderLayout.CENTER)
          }
          summaryPanel.revalidate()
          summaryPanel.repaint()
        }
      }
    }

    // The panel is returned at once, and the summary area changes later when the coroutine runs.
    return panel
  }

  /**
   * The bundle message receives id, caption, kind, the formatted timestamp and details, in that
   * order.
   */
  override fun toString(): String =
    ProvenanceDevBundle.message("provenance.dev.presenter.llm.entry.details.description", id, caption, kind, formatEntryDateTime(timestamp), details)
}
