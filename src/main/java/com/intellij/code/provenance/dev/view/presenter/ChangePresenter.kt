/*
 * Turns provenance entries into list items for a developer view, each holding an id, a caption, a
 * change kind and a timestamp, and rendering as a localized line with the time formatted. The
 * companion's fromEvent dispatches on the entry type and builds a localized caption with collapsed
 * paths. It then creates either a plain presenter or a ChangePresenterWithDetails given a detail
 * string. Detail strings encode content hashes and the change kind name, plus the diff for editor
 * document changes. Local-history entries pass recovered content instead.
 */
package com.intellij.code.provenance.dev.view.presenter

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.utils.getContent
import com.intellij.code.provenance.dev.ProvenanceDevBundle.message
import com.intellij.openapi.components.PathMacroManager
import com.intellij.openapi.project.Project

import java.awt.Component
import java.text.SimpleDateFormat
import java.util.Date

open class ChangePresenter(val id: Int, val caption: String, val kind: ChangeKind, val timestamp: Long) : ChangeDetails {
    /**
     * The base presenter has no details panel, so callers receive null and show nothing.
     */
    override fun getDetails(project: Project): Component? = null

    override fun toString() = message(
        "provenance.dev.presenter.llm.entry.description",
        id, caption, formatEntryDateTime(timestamp)
    )

    companion object {
        private fun getPresentableFilePath(project: Project, filePath: String): String {
            // Collapses the absolute path through the project's PathMacroManager, so captions show
            // macro-based paths rather than full machine paths.
            return PathMacroManager.getInstance(project).collapsePathNonNull(filePath)
        }

        // A new SimpleDateFormat is created per call because the class is not thread-safe. It
        // prints the time first, then day-month-year, in the JVM default time zone.
        fun formatEntryDateTime(timestamp: Long): String = SimpleDateFormat("HH:mm:ss - dd-MM-yyyy").format(Date(timestamp))

        fun fromEvent(id: Int, event: ProvenanceEntry, project: Project): ChangePresenter = when (event) {
            is ProvenanceEntry.None -> {
                // Callers must filter out None entries before converting, since converting one
                // throws.
                throw IllegalArgumentException("None entry cannot be converted to presenter")
            }

            is ProvenanceEntry.Idle -> {
                val (caption, kind) = message("provenance.dev.presenter.idle") to ChangeKind.Idle
                ChangePresenter(id, caption, kind, event.timestamp)
            }

            is ProvenanceEntry.DocumentChange -> {
                val caption =
                    message(
                        "provenance.dev.presenter.document.change",
                        event.kind,
                        getPresentableFilePath(project, event.documentPath),
                        event.durationMs,
                    )
                // The detail string is the old hash, an arrow, the new hash, then the kind name
                // and the diff, separated by pipes, for example 12->34|KIND|diff.
                ChangePresenterWithDetails(
                    id,
                    "${event.oldContentHash}->${event.newContentHash}|${event.kind.name}|${event.diff}",
                    caption, ChangeKind.CodeChanges, event.timestamp
                )
            }

            is ProvenanceEntry.ExternalDocumentChange -> {
                val caption =
                    message(
                        "provenance.dev.presenter.external.document.change",
                        event.kind,
                        getPresentableFilePath(project, event.documentPath)
                    )
                // Uses the same hash-and-kind format as above but carries no diff.
                ChangePresenterWithDetails(
                    id,
                    "${event.oldContentHash}->${event.newContentHash}|${event.kind.name}",
                    caption, ChangeKind.CodeChanges, event.timestamp
                )
            }

            is ProvenanceEntry.ContentChangeByLocalHistory -> {
                // The change-set name appears in the caption only when it is non-empty.
                val caption = if(event.changeSetName.isNotEmpty()) {
                    message("provenance.dev.presenter.content.change.with.changeset",
                        getPresentableFilePath(project, event.documentPath), event.changeSetName)
                } else {
                    message("provenance.dev.presenter.content.change", getPresentableFilePath(project, event.documentPath))
                }
                // If the content cannot be recovered, a localized not-found message becomes the
                // details instead.
                val content = event.getContent() ?: message("provenance.dev.presenter.content.not.found")
                ChangePresenterWithDetails(id, content, caption, ChangeKind.CodeChanges, event.timestamp)
            }

            is ProvenanceEntry.MetadataEntryOfDocumentChange -> {
                val caption =
                    message(
                        "provenance.dev.presenter.metadata",
                        event.kind,
                        getPresentableFilePath(project, event.documentPath),
                        event.durationMs,
                    )
                ChangePresenterWithDetails(
                    id, "${event.oldContentHash}->${event.newContentHash}|${event.kind.name}",
                    caption, ChangeKind.CodeChanges, event.timestamp
                )
            }

            is ProvenanceEntry.DocumentRename -> {
                val caption =
                    message("provenance.dev.presenter.document.rename", getPresentableFilePath(project, event.oldPath), getPresentableFilePath(project, event.newPath))
                // Renames carry no details, only a caption with both paths, and are shown as
                // file-tree changes.
                ChangePresenter(id, caption, ChangeKind.FileTreeChanges, event.timestamp)
            }
        }
    }
}
