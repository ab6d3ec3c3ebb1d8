/*
 * Calls the panel's triggerUpdate once for each collected provenance entry; the entry's contents
 * are not read.
 */
package com.intellij.code.provenance.dev.view.components

import com.intellij.code.provenance.core.ProvenanceEntry
import kotlinx.coroutines.flow.FlowCollector

/**
 * Updates the panel on each saved entry.
 */
internal class ProvenancePanelSetupUpdateChannelOnSaveClosure(
    private val panel: ProvenancePanel,
) : FlowCollector<ProvenanceEntry> {
    override suspend fun emit(value: ProvenanceEntry) {
        panel.triggerUpdate()
    }
}
