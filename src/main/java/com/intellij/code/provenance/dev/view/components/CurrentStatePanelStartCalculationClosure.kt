/*
 * Adapts a suspend function taking a CoroutineScope into an action that flushes the provenance
 * storage of the panel's project, ignoring the scope argument.
 */
package com.intellij.code.provenance.dev.view.components

import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import kotlinx.coroutines.CoroutineScope

/**
 * Flushes the project's provenance storage.
 */
internal class CurrentStatePanelStartCalculationClosure(
    private val panel: CurrentStatePanel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ProvenanceStorage.getInstance(panel.project).doFlush()
    }
}
