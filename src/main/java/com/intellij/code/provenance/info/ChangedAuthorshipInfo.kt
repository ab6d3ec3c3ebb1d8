package com.intellij.code.provenance.info

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.openapi.vfs.VirtualFile

/**
 * Authorship of the lines of [virtualFile] that changed; [lines] index into [contentAfter].
 */
data class ChangedAuthorshipInfo(val virtualFile: VirtualFile, val contentAfter: String, val lines: List<LineAuthorship>)

/**
 * Zero-based: an edit on the first line of contentAfter gives index 0.
 */
data class LineAuthorship(val index: Int, val kind: DocumentChangesKind)
