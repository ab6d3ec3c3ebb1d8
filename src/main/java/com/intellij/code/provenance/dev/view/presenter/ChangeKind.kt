/*
 * Categories of recorded changes, with extension functions mapping each category to a display
 * colour and an icon.
 */
package com.intellij.code.provenance.dev.view.presenter

import com.intellij.icons.AllIcons
import com.intellij.ui.JBColor

import javax.swing.Icon

enum class ChangeKind {
    None,
    Idle,
    Shutdown,
    CodeChanges,
    FileTreeChanges,
}

/**
 * None, Idle and Shutdown all map to gray here and to the user icon below; only code and file-tree
 * changes get their own.
 */
fun ChangeKind.color(): JBColor = when (this) {
    ChangeKind.None -> JBColor.GRAY
    ChangeKind.Idle -> JBColor.GRAY
    ChangeKind.Shutdown -> JBColor.GRAY
    ChangeKind.CodeChanges -> JBColor.ORANGE
    ChangeKind.FileTreeChanges -> JBColor.BLUE
}

fun ChangeKind.icon(): Icon = when (this) {
    ChangeKind.None -> AllIcons.General.User
    ChangeKind.Idle -> AllIcons.General.User
    ChangeKind.Shutdown -> AllIcons.General.User
    ChangeKind.CodeChanges -> AllIcons.Actions.EditSource
    ChangeKind.FileTreeChanges -> AllIcons.Nodes.Folder
}
