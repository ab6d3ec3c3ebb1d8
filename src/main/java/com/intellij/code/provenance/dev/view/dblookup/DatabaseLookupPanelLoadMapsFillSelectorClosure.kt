/*
 * Refills the panel's map selector from the given enum entries and replaces whatever items it held
 * before.
 */
package com.intellij.code.provenance.dev.view.dblookup

import com.intellij.code.provenance.core.events.storage.mvstore.ProvenanceMapName

import kotlin.enums.EnumEntries

import kotlinx.coroutines.CoroutineScope

internal class DatabaseLookupPanelLoadMapsFillSelectorClosure(
    private val panel: DatabaseLookupPanel,
    private val maps: EnumEntries<ProvenanceMapName>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        panel.mapSelector.removeAllItems()
        maps.forEach { panel.mapSelector.addItem(it) }
        // With no entries the selector stays empty and unselected, because setting index 0 on an
        // empty Swing combo box is out of range. Otherwise the first entry is selected.
        if (maps.isNotEmpty())
            panel.mapSelector.selectedIndex = 0
    }
}
