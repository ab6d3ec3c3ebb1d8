/*
 * Packages buildTree over a captured presenter list as a suspend function object taking a
 * CoroutineScope, so tree building can be passed around and run later.
 */
package com.intellij.code.provenance.dev.view

import com.intellij.code.provenance.dev.view.presenter.ChangePresenter
import com.intellij.code.provenance.dev.view.presenter.ChangePresenterParent
import kotlinx.coroutines.CoroutineScope

internal class ProvenanceViewServiceReloadTreeClosure(
  private val service: ProvenanceViewService,
  private val presenters: List<ChangePresenter>
) : suspend (CoroutineScope) -> List<ChangePresenterParent> {
  /**
   * The scope goes unused; the parents come straight from buildTree.
   */
  override suspend fun invoke(scope: CoroutineScope): List<ChangePresenterParent> =
    service.buildTree(presenters)
}
