/*
 * Reports a failure to load the map list by passing the caught exception's message to the panel's
 * error display.
 */
package com.intellij.code.provenance.dev.view.dblookup

import com.intellij.code.provenance.dev.ProvenanceDevBundle

import kotlinx.coroutines.CoroutineScope

internal class DatabaseLookupPanelLoadMapsErrorClosure(
    private val panel: DatabaseLookupPanel,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A null exception message becomes the text Unknown, so the formatted message always gets
        // its argument.
        panel.showError(ProvenanceDevBundle.message("provenance.dev.db.error.loading", e.message ?: "Unknown"))
    }
}
