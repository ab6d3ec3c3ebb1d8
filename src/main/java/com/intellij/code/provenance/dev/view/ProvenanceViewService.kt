/*
 * Reloads recent provenance entries from project storage, wraps each in a presenter, keeps only
 * the requested change kinds and groups consecutive presenters of the same kind under parent
 * nodes. The resulting parents are stored in a shared list that listeners read after being
 * notified on the EDT. reload runs as a suspending call under background progress and replaces the
 * whole list on each run.
 */
package com.intellij.code.provenance.dev.view

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.dev.ProvenanceDevBundle
import com.intellij.code.provenance.dev.view.presenter.ChangeKind
import com.intellij.code.provenance.dev.view.presenter.ChangePresenter
import com.intellij.code.provenance.dev.view.presenter.ChangePresenterParent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportSequentialProgress
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Application-wide coroutine scope taken from ProvenanceViewAppService.
 */
val codeProvenanceViewAppScope: CoroutineScope
    get() = application.service<ProvenanceViewAppService>().scope

@Service(Service.Level.PROJECT)
class ProvenanceViewService(
    private val project: Project,
    val scope: CoroutineScope,
) : Disposable {

    companion object {
        fun getInstance(project: Project): ProvenanceViewService =
            project.service<ProvenanceViewService>()
    }

    /**
     * Copy-on-write lists let notification iterate a snapshot, so a listener may add or remove
     * listeners without breaking the loop.
     */
    private val listeners = CopyOnWriteArrayList<ProvenanceListener>()
    private val contentImpl = CopyOnWriteArrayList<ChangePresenterParent>()
    /**
     * Read-only view of the live list, not a copy.
     */
    internal val content: List<ChangePresenterParent> get() = contentImpl

    suspend fun reload(show: Collection<ChangeKind>) {
        withBackgroundProgress(
            project,
            ProvenanceDevBundle.message("provenance.dev.view.service.progress.updating"),
        ) {
            // Cleared before collecting, so anyone reading content mid-reload sees an empty list
            // until addAll runs.
            contentImpl.clear()
            reportSequentialProgress(4) { reporter ->
                val entries = reporter.nextStep(
                    endFraction = 1,
                    text = ProvenanceDevBundle.message("provenance.dev.view.service.progress.collecting"),
                ) {
                    val storage = ProvenanceStorage.getInstance(project)
                    storage.getRecentEntries().toList()
                }

                val presenters = reporter.nextStep(
                    endFraction = 2,
                    text = ProvenanceDevBundle.message("provenance.dev.view.service.progress.merging"),
                ) {
                    getPresenters(entries, show)
                }

                val tree = reporter.nextStep(
                    endFraction = 3,
                    text = ProvenanceDevBundle.message("provenance.dev.view.service.progress.building.tree"),
                ) {
                    buildTree(presenters)
                }

                contentImpl.addAll(tree)

                // Listeners run on the EDT only after content is filled, so they can update UI
                // from the new tree.
                withContext(Dispatchers.EDT) {
                    notifyListeners()
                }
            }
        }
    }

    internal fun getPresenters(
        entries: List<ProvenanceEntry>,
        toShow: Collection<ChangeKind>,
    ): List<ChangePresenter> {
        // Ids are assigned before filtering, so kept presenters can have gaps: with three entries
        // and the second filtered out, the ids are 1 and 3.
        var id = 0
        return entries
            .map { e -> ChangePresenter.fromEvent(id = ++id, event = e, project = project) }
            .filter { e -> toShow.contains(e.kind) }
    }

    internal fun buildTree(presenters: List<ChangePresenter>): List<ChangePresenterParent> {
        val parents = mutableListOf<ChangePresenterParent>()
        // With presenters from getPresenters the last id is the largest, so parent ids continue
        // past it: presenters 1, 3 and 4 give parents 5, 6 and so on.
        var parentId = presenters.lastOrNull()?.id ?: 0
        for (presenter in presenters) {
            val lastParent = parents.lastOrNull()
            // Only adjacent runs merge: kinds A, A, B, A yield three parents. An empty list yields
            // no parents.
            if (lastParent != null && lastParent.kind == presenter.kind) {
                lastParent.add(presenter)
            } else {
                val parent = ChangePresenterParent(id = ++parentId, first = presenter)
                parents.add(parent)
            }
        }
        return parents
    }

    fun addListener(listener: ProvenanceListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ProvenanceListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners() {
        listeners.forEach { it.onEntriesChanged() }
    }

    override fun dispose() {
    }
}
