/*
 * Shows a service's change entries as a two-level Swing tree inside a scroll pane, with a custom
 * cell renderer. update rebuilds the nodes from ProvenanceViewService.content, reloads the model,
 * expands every row and selects the first top-level entry. The selection listener passes the
 * selected node's presenter to a callback as ChangeDetails. The renderer draws an icon and a
 * colored caption based on the entry's kind, then a timestamp aligned to the right. A callback
 * registered before update also receives that first selection event.
 */
package com.intellij.code.provenance.dev.view.components

import com.intellij.code.provenance.dev.view.ProvenanceViewService
import com.intellij.code.provenance.dev.view.presenter.ChangeDetails
import com.intellij.code.provenance.dev.view.presenter.ChangePresenter
import com.intellij.code.provenance.dev.view.presenter.ChangePresenterParent
import com.intellij.code.provenance.dev.view.presenter.color
import com.intellij.code.provenance.dev.view.presenter.icon
import com.intellij.icons.AllIcons
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree

import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
import javax.swing.SwingConstants
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * This component displays a tree of changes
 */
internal class ProvenanceTree() {
    /**
     * Hidden root holding one child per entry of the service content; only its children appear as
     * rows.
     */
    private val rootNode: DefaultMutableTreeNode = DefaultMutableTreeNode("Root")
    private val treeModel: DefaultTreeModel = DefaultTreeModel(rootNode)
    private val tree: Tree = Tree(treeModel)
    private val scrollPane: JBScrollPane = JBScrollPane(tree)

    val component: JComponent get() = scrollPane

    init {
        scrollPane.setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER)
        // The renderer receives the scrollbar width so the timestamp column leaves room for the
        // vertical scrollbar.
        tree.setCellRenderer(ProvenanceTreeCellRenderer(scrollPane.verticalScrollBar.preferredSize.width))
        tree.setRootVisible(false)
        tree.setShowsRootHandles(true)
        tree.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
    }

    fun update(service: ProvenanceViewService) {
        // Old children are dropped so each call replaces the whole tree instead of appending to
        // it.
        rootNode.removeAllChildren()
        service.content.forEach { root ->
            val parentNode = ProvenanceRootNode(root)
            // Children are added only for more than one leaf: an entry with 3 leafs gets 3 child
            // rows, but an entry with 0 or 1 leaf is shown as a single row.
            if (root.leafs.size > 1) {
                root.leafs.forEach { leaf ->
                    val childNode = ProvenanceLeafNode(leaf)
                    parentNode.add(childNode)
                }
            }
            rootNode.add(parentNode)
        }
        // Required because the nodes were edited directly, which sends no model events to the
        // tree.
        treeModel.reload()
        // Rows are expanded from the bottom up because expanding a row inserts rows below it. This
        // keeps the indices of rows not yet visited valid.
        for (i in tree.rowCount - 1 downTo 0) {
            tree.expandRow(i)
        }
        if(rootNode.childCount > 0) {
            // The path must start at the model root, even though that root is hidden. This step is
            // skipped when the content is empty.
            val path = TreePath(arrayOf<Any>(rootNode, rootNode.getChildAt(0)))
            tree.selectionPath = path
        }
    }

    fun addTreeSelectionListener(callback: (ChangeDetails) -> Unit) {
        tree.addTreeSelectionListener {
            // A cleared selection gives null here, which matches neither branch, so the callback
            // is not invoked.
            when (val node = tree.lastSelectedPathComponent) {
                is ProvenanceRootNode -> callback(node.presenter)
                is ProvenanceLeafNode -> callback(node.presenter)
            }
        }
    }

    private class ProvenanceRootNode(val presenter: ChangePresenterParent) : DefaultMutableTreeNode(presenter) {
        override fun toString(): String {
            return presenter.caption
        }
    }

    private class ProvenanceLeafNode(val presenter: ChangePresenter) : DefaultMutableTreeNode(presenter) {
        override fun toString(): String {
            return presenter.caption
        }
    }

    private class ProvenanceTreeCellRenderer(
        val scrollWidth: Int,
    ) : ColoredTreeCellRenderer() {
        override fun customizeCellRenderer(
            tree: JTree,
            value: Any?,
            selected: Boolean,
            expanded: Boolean,
            leaf: Boolean,
            row: Int,
            hasFocus: Boolean
        ) {
            // Values that are not tree nodes are left unrendered.
            val node = value as? DefaultMutableTreeNode ?: return
            val caption: String = when (node) {
                is ProvenanceRootNode -> node.presenter.caption
                is ProvenanceLeafNode -> node.presenter.caption
                else -> node.toString()
            }
            val timestamp = when (node) {
                is ProvenanceRootNode -> node.presenter.timestamp
                is ProvenanceLeafNode -> node.presenter.timestamp
                else -> null
            }
            val kind = when (node) {
                is ProvenanceRootNode -> node.presenter.kind
                is ProvenanceLeafNode -> node.presenter.kind
                else -> null
            }

            if (kind != null) {
                setIcon(kind.icon())
            }

            val color = when {
                kind != null -> kind.color()
                else -> null
            }
            append(caption, SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, color))

            if (timestamp != null) {
                val timestampStr = ChangePresenter.formatEntryDateTime(timestamp)
                // The timestamp offset is the visible width minus the indent and the scrollbar
                // width. For example, a 400 px width, a 16 px chevron (48 px indent) and a 12 px
                // scrollbar give 340.
                val padding = tree.visibleRect.width - paddingLeft() - scrollWidth
                append(timestampStr, SimpleTextAttributes.GRAYED_ATTRIBUTES, padding, SwingConstants.RIGHT)
            }
        }

        private fun paddingLeft(): Int {
            // The left indent is estimated as three chevron icon widths rather than measured from
            // the tree.
            return AllIcons.General.ChevronUp.iconWidth * 3
        }
    }

}
