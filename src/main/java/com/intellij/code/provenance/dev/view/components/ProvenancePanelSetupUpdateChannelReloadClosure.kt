package com.intellij.code.provenance.dev.view.components

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reloads the view service for the selected kinds, then turns loading off.
 */
internal class ProvenancePanelSetupUpdateChannelReloadClosure(
    private val panel: ProvenancePanel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        panel.service.reload(panel.selectedKinds)
        // Loading is switched off only after reload returns; if reload throws, false is never
        // sent.
        panel.loadingChannel.send(false)
    }
}
