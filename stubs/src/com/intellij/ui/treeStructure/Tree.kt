// Stand-in for the IntelliJ Platform: a tree, a thin subclass of Swing's own, written from the plugin's callers.
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.tree.TreeModel

open class Tree(model: TreeModel) : JTree(model)
