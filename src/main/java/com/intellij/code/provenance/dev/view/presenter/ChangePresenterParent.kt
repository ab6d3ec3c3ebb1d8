/*
 * Groups one or more ChangePresenter leaves under a numeric id and presents them as one
 * ChangeDetails entry. The list starts with the constructor's leaf and only grows through add, so
 * it is never empty. With exactly one leaf, caption, timestamp and details pass straight through
 * to that leaf. With more, a count-based caption is built, and getDetailsImpl shows a summary
 * panel whose loading indicator a coroutine on the UI dispatcher later replaces.
 */
package com.intellij.code.provenance.dev.view.presenter

import com.intellij.code.provenance.dev.ProvenanceDevBundle
import com.intellij.code.provenance.dev.view.codeProvenanceViewAppScope
import com.intellij.openapi.application.UI
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBHtmlPane
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

internal class ChangePresenterParent(val id: Int, first: ChangePresenter) : ChangeDetails {
    /**
     * Kept private so callers get a read-only view through leafs and can only append via add.
     */
    private val leafsImpl = mutableListOf<ChangePresenter>()
    val leafs: List<ChangePresenter> get() = leafsImpl

    init {
        leafsImpl.add(first)
    }

    /**
     * Taken from the first leaf only; leaves added later are not consulted.
     */
    val kind: ChangeKind
        get() = leafsImpl.first().kind

    val caption: String
        get() = if (leafsImpl.size == 1) {
            leafsImpl.first().caption
        } else {
            "[${leafsImpl.size}] ${kind.name}"
        }

    /**
     * Null once there are several leaves, since no single timestamp stands for the group.
     */
    val timestamp: Long?
        get() = if (leafsImpl.size == 1) {
            leafsImpl.first().timestamp
        } else {
            null
        }

    fun add(leaf: ChangePresenter) {
        leafsImpl.add(leaf)
    }

    /**
     * Joins each leaf's own toString with "; " into the localized description.
     */
    override fun toString(): String {
        return ProvenanceDevBundle.message(
            "provenance.dev.presenter.llm.entry.parent.description",
            id,
            kind.name,
            leafsImpl.joinToString("; ")
        )
    }

    /**
     * Delegating makes a single-leaf group look exactly like the leaf itself.
     */
    override fun getDetails(project: Project): Component? = if (leafsImpl.size == 1) {
        leafsImpl.first().getDetails(project)
    } else {
        getDetailsImpl()
    }

    fun getDetailsImpl(): Component {
        val panel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = JBUI.Borders.empty(5)
        }
        
        // Summary label
        JBLabel(ProvenanceDevBundle.message("provenance.dev.presenter.summary.label")).apply {
            font = font.deriveFont(Font.BOLD)
            alignmentX = JLabel.LEFT_ALIGNMENT
        }.also { panel.add(it) }
        
        // Holds whichever content is current: the loading panel, the result pane or the error
        // label, always in CENTER.
        val summaryPanel = JPanel(BorderLayout()).apply {
            alignmentX = JPanel.LEFT_ALIGNMENT
            border = JBUI.Borders.emptyLeft(10)
        }
        
        // Show loading indicator initially
        val loadingPanel = JPanel(FlowLayout(FlowLayout.LEFT))
        JBLabel(ProvenanceDevBundle.message("provenance.dev.presenter.summary.loading")).apply {
            icon = AnimatedIcon.Default()
        }.also { loadingPanel.add(it) }
        summaryPanel.add(loadingPanel, BorderLayout.CENTER)
        
        panel.add(summaryPanel)
        
        // Launch a coroutine that replaces the loading indicator with the summary
        codeProvenanceViewAppScope.launch {
            try {
                // Update UI on EDT
                withContext(Dispatchers.UI) {
                    // Swing components must be changed on the EDT, hence Dispatchers.UI. removeAll
                    // drops the loading panel before the replacement is added.
                    summaryPanel.removeAll()
                    JBHtmlPane().apply {
                        isOpaque = false
                        text = ""
                    }.also { summaryPanel.add(it, BorderLayout.CENTER) }
                    // revalidate lays out the swapped child and repaint redraws it; without them
                    // the old content can stay on screen.
                    summaryPanel.revalidate()
                    summaryPanel.repaint()
                }
            } catch (e: Exception) {
                // Show error message on UI thread
                withContext(Dispatchers.UI) {
                    summaryPanel.removeAll()
                    JBLabel(ProvenanceDevBundle.message("provenance.dev.presenter.summary.failed", e.message.orEmpty()))
                        .also { summaryPanel.add(it, BorderLayout.CENTER) }
                    summaryPanel.revalidate()
                    summaryPanel.repaint()
                }
            }
        }
        
        return panel
    }
}
