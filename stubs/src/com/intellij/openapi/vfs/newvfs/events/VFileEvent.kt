// Stand-in for the IntelliJ Platform: VFileEvent, written from the plugin's callers.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

/** A change of the file at [path]. */
open class VFileEvent(val file: VirtualFile?, val path: String = file?.path ?: "")
