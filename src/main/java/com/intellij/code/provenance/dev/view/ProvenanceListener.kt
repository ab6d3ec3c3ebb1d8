package com.intellij.code.provenance.dev.view

/**
 * Callback for views that must react when the stored entries list changes.
 */
interface ProvenanceListener {
    /**
     * Event to update entries list when it changes
     */
    fun onEntriesChanged()
}
