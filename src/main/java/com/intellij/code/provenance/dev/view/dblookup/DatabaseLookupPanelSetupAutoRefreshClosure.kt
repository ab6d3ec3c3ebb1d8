/*
 * Collects a flow of provenance entries and reruns the panel's scan for each emission. The entry
 * value itself is ignored and only signals a refresh.
 */
package com.intellij.code.provenance.dev.view.dblookup

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class DatabaseLookupPanelSetupAutoRefreshClosure(private val panel: DatabaseLookupPanel) : FlowCollector<ProvenanceEntry> {

    override suspend fun emit(value: ProvenanceEntry) {
        // ModalityState.any() lets the block run on the event thread even while a modal dialog is
        // open, so refreshes are not held back until the dialog closes.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            // With no chosen map there is nothing to scan, so emissions are dropped until the
            // selector holds an item.
            if (panel.mapSelector.selectedItem != null)
                panel.executeScan()
        }
    }
}
