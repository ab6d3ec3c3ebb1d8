/*
 * Runs as a suspend block over a coroutine scope and hands one chosen inspection result to the
 * panel's presenter. The scope argument is not read.
 */
package com.intellij.code.provenance.dev.view.dblookup

import com.intellij.code.provenance.dev.view.dblookup.models.InspectionResult

import kotlinx.coroutines.CoroutineScope

/**
 * User selected a result: references are followed, anything else shows its details.
 */
internal class DatabaseLookupPanelHandleResultSelectionClosure(
    private val result: InspectionResult,
    private val panel: DatabaseLookupPanel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The branch is picked by runtime type. Only ReferenceResult goes to followReference, and
        // every other subtype falls into the else branch.
        when (result) {
            is InspectionResult.ReferenceResult -> panel.presenter.followReference(result)
            else -> panel.presenter.showResultDetails(result)
        }
    }
}
