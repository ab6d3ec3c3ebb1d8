/*
 * Builds the provenance tool window content on the Swing event thread and finds its tabbed pane,
 * the tree in the first tab and the list in the second. It then edits a file and waits until both
 * views show the edits. One test checks grouping, order, details and the kind filter; the other
 * checks that a disposed panel can be garbage collected. All Swing access goes through onEdt. A
 * waitFor failure is swallowed, so the assertion that follows reports the real contents.
 */
package com.intellij.code.provenance.dev.view

import com.intellij.code.provenance.TestProject
import com.intellij.code.provenance.dev.view.components.ProvenancePanel
import com.intellij.code.provenance.dev.view.presenter.ChangeKind
import com.intellij.code.provenance.dev.view.presenter.ChangePresenter
import com.intellij.code.provenance.waitFor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowImpl
import java.awt.Component
import java.awt.Container
import java.lang.ref.WeakReference
import javax.swing.JEditorPane
import javax.swing.JList
import javax.swing.JTabbedPane
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.TreeNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProvenanceToolWindowFactoryTest {
    @Test
    fun `shows typed and pasted edits grouped in the tree and listed, and the kind filter hides them`() {
        val flags = mapOf("code.provenance.dev.module.enabled" to true, "code.provenance.storage.ui.timeout" to 0)
        TestProject(mapOf("a.txt" to "hello\n"), flags).use { p ->
            val toolWindow = ToolWindowImpl("Code Provenance", p.project)
            val panel = onEdt {
                ProvenanceToolWindowFactory().createToolWindowContent(p.project, toolWindow)
                toolWindow.contentManager.contents.single().component as ProvenancePanel
            }
            val tabs = onEdt { find<JTabbedPane>(panel) }
            val tree = onEdt { find<JTree>(tabs.getComponentAt(0)) }
            val list = onEdt { find<JList<*>>(tabs.getComponentAt(1)) }
            val editor = p.editor("a.txt")
            p.type(editor, 0, "ab")
            // The pasted text holds HTML markup, so the details check below can tell that it is
            // shown as plain text rather than rendered.
            p.insert(editor, 2, "<b>pasted</b>\n", "Paste")
            p.flush()

            // newest first, one group of both code changes
            awaitShown(listOf("[2] CodeChanges" to listOf("PASTE", "TYPING")), listOf("PASTE", "TYPING"), tree, list)
            // the list selects the paste: its details show the pasted markup as text
            val details = onEdt { find<JEditorPane>(tabs.getComponentAt(1)).let { it.document.getText(0, it.document.length) } }
            assertTrue("newFragment=<b>pasted</b>" in details, details)

            // Leaving only Idle selected hides both code changes, since neither is an idle entry.
            // triggerUpdate makes the views reload with the new filter.
            onEdt {
                panel.selectedKinds.clear()
                panel.selectedKinds.add(ChangeKind.Idle)
                panel.triggerUpdate()
            }
            awaitShown(emptyList(), emptyList(), tree, list)
        }
    }

    @Test
    fun `a disposed panel with auto-run on is let go`() {
        val flags = mapOf("code.provenance.dev.module.enabled" to true, "code.provenance.storage.ui.timeout" to 1)
        TestProject(mapOf("a.txt" to "hello\n"), flags).use { p ->
            val toolWindow = ToolWindowImpl("Code Provenance", p.project)
            // The test keeps only a weak reference, so nothing in it holds the panel alive after
            // disposal.
            val panel = WeakReference(onEdt {
                ProvenanceToolWindowFactory().createToolWindowContent(p.project, toolWindow)
                toolWindow.contentManager.contents.single().component
            })
            onEdt { Disposer.dispose(toolWindow.contentManager) }
            // Runs garbage collection until the reference clears. A timeout is swallowed, so
            // assertNull gives the verdict.
            runCatching { waitFor { System.gc(); true.takeIf { panel.get() == null } } }
            assertNull(panel.get())
        }
    }

    private fun awaitShown(groups: List<Pair<String, List<String>>>, rows: List<String>, tree: JTree, list: JList<*>) {
        val shown = { onEdt { groupsOf(tree) to rowsOf(list) } }
        // Polls until the tree and list match the expectation. The result of the last read is
        // compared again below, so a timeout fails with the actual contents.
        runCatching { waitFor { shown().takeIf { it == groups to rows } } }
        assertEquals(groups to rows, shown())
    }

    /**
     * Each group node becomes its label paired with its children's labels. Every label is cut at
     * the first " in ", so the comparison ignores the rest of the text.
     */
    private fun groupsOf(tree: JTree) = (tree.model.root as TreeNode).children().toList().map { group ->
        group.toString() to group.children().toList().map { it.toString().substringBefore(" in ") }
    }

    private fun rowsOf(list: JList<*>) =
        (0 until list.model.size).map { (list.model.getElementAt(it) as ChangePresenter).caption.substringBefore(" in ") }

    /**
     * Searches depth-first from the root in pre-order and returns the first match. It throws
     * NoSuchElementException when no component of that type exists.
     */
    private inline fun <reified T> find(root: Component): T = all(root).filterIsInstance<T>().first()

    /**
     * Every Swing JComponent extends Container, so the cast holds for the Swing components
     * searched here.
     */
    private fun all(c: Component): Sequence<Component> =
        sequenceOf(c) + (c as Container).components.asSequence().flatMap { all(it) }

    private fun <T> onEdt(block: () -> T): T {
        var result: Result<T>? = null
        // invokeAndWait blocks until the block has run. The outcome is kept in a Result, so an
        // exception is rethrown on the calling thread as itself.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }
}
