/*
 * Passes the view service's entries-changed callback on to the panel's updateList, together with
 * the list model and list given at construction, so the panel does the refill itself.
 */
package com.intellij.code.provenance.dev.view.components

import com.intellij.code.provenance.dev.view.ProvenanceListener
import com.intellij.code.provenance.dev.view.presenter.ChangePresenter
import com.intellij.ui.components.JBList
import javax.swing.DefaultListModel

/**
 * Refills the flat list when the view service's entries change.
 */
internal class ProvenancePanelCreateFlatListPanelListenerClosure(
    private val listModel: DefaultListModel<ChangePresenter>,
    private val panel: ProvenancePanel,
    private val list: JBList<ChangePresenter>,
) : ProvenanceListener {
    override fun onEntriesChanged() {
        panel.updateList(listModel, list)
    }
}
