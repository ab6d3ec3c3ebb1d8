package com.intellij.code.provenance.dev.view.components

import kotlinx.coroutines.flow.FlowCollector

/**
 * Updates the panel on each storage flush.
 */
internal class ProvenancePanelSetupUpdateChannelOnFlushClosure(
    private val panel: ProvenancePanel,
) : FlowCollector<Unit> {
    /**
     * The Unit carries nothing; each flush just triggers an update.
     */
    override suspend fun emit(value: Unit) {
        panel.triggerUpdate()
    }
}
