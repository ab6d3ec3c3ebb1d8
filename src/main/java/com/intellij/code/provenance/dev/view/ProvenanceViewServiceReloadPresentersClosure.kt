/*
 * Packages getPresenters as a suspend function object over a CoroutineScope, so presenter
 * reloading can be passed as a value and run later.
 */
package com.intellij.code.provenance.dev.view

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.dev.view.presenter.ChangeKind
import com.intellij.code.provenance.dev.view.presenter.ChangePresenter
import kotlinx.coroutines.CoroutineScope

internal class ProvenanceViewServiceReloadPresentersClosure(
  private val service: ProvenanceViewService,
  private val entries: List<ProvenanceEntry.OrdinaryEvent>,
  private val show: Collection<ChangeKind>
) : suspend (CoroutineScope) -> List<ChangePresenter> {
  override suspend fun invoke(scope: CoroutineScope): List<ChangePresenter> {
    // The scope argument goes unused; entries and show are the ones captured at construction.
    return service.getPresenters(entries, show)
  }
}
