/*
 * Warns the user that the provenance database cannot be used, through a Swing warning dialog on
 * the panel with a localized title and message.
 */
package com.intellij.code.provenance.dev.view.dblookup

import com.intellij.code.provenance.dev.ProvenanceDevBundle

import javax.swing.JOptionPane

import kotlinx.coroutines.CoroutineScope

internal class DatabaseLookupPanelLoadMapsNotAvailableClosure(
    private val panel: DatabaseLookupPanel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The dialog is modal and returns only after the user dismisses it, so invoke does not
        // finish until then.
        JOptionPane.showMessageDialog(
            panel,
            ProvenanceDevBundle.message("provenance.dev.db.not.available"),
            ProvenanceDevBundle.message("provenance.dev.db.not.available.title"),
            JOptionPane.WARNING_MESSAGE
        )
    }
}
