// Stand-in for the IntelliJ Platform: BulkFileListener, written from the plugin's callers.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
    fun before(events: List<VFileEvent>) {}
    fun after(events: MutableList<out VFileEvent>) {}
}
