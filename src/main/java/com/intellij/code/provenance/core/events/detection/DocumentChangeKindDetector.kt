/*
 * Classifies a document change by the name of the command running when it happens. Only the names
 * Typing and Paste map to their kinds; any other name, or no command, gives UNKNOWN.
 */
package com.intellij.code.provenance.core.events.detection

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Tells the kind of a document change from the command that makes it.
 */
object DocumentChangeKindDetector {
    /**
     * The project, editor, file and event are not read.
     */
    fun detect(project: Project?, editor: Editor?, file: VirtualFile?, event: DocumentEvent): DocumentChangesKind =
        when (CommandProcessor.getInstance().currentCommandName) {
            "Typing" -> DocumentChangesKind.TYPING
            "Paste" -> DocumentChangesKind.PASTE
            else -> DocumentChangesKind.UNKNOWN
        }
}
