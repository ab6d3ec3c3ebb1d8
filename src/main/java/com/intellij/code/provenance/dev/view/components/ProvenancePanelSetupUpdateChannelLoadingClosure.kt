/*
 * Applies each emitted loading flag to the panel's loading label on the EDT, where Swing
 * components are updated; true shows the label and false hides it.
 */
package com.intellij.code.provenance.dev.view.components

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Shows the loading label while the panel reloads.
 */
internal class ProvenancePanelSetupUpdateChannelLoadingClosure(
    private val panel: ProvenancePanel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        withContext(Dispatchers.EDT) {
            panel.loadingLabel.isVisible = value
        }
    }
}
