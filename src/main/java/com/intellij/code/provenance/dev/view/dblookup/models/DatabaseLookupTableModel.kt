/*
 * Exposes a list of inspection results to a Swing table as four columns: a 1-based row number, a
 * shortened key, the preview and a per-type id column. setRows swaps in a whole new list and
 * notifies listeners, while getRowData hands back the underlying result for a given row.
 */
package com.intellij.code.provenance.dev.view.dblookup.models

import com.intellij.code.provenance.dev.ProvenanceDevBundle
import javax.swing.table.AbstractTableModel

/**
 * A table model for displaying database inspection results.
 */
class DatabaseLookupTableModel : AbstractTableModel() {

    private val rows = mutableListOf<InspectionResult>()
    private val columnNames = arrayOf(
        ProvenanceDevBundle.message("provenance.dev.db.column.index"),
        ProvenanceDevBundle.message("provenance.dev.db.column.key"),
        ProvenanceDevBundle.message("provenance.dev.db.column.value"),
        ProvenanceDevBundle.message("provenance.dev.db.column.entryid")
    )

    override fun getRowCount(): Int = rows.size

    override fun getColumnCount(): Int = columnNames.size

    override fun getColumnName(column: Int): String = columnNames[column]

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        if (rowIndex >= rows.size) return null

        val row = rows[rowIndex]
        return when (columnIndex) {
            // The display number is 1-based, so row 0 shows 1.
            0 -> rowIndex + 1
            1 -> formatKey(row.key)
            2 -> row.preview
            // Reference and file-path results show their own id or hash; entry and metadata
            // results reuse the key only when it is a Long, otherwise "-".
            3 -> when (row) {
                is InspectionResult.ReferenceResult -> row.entryId.toString()
                is InspectionResult.EntryResult -> (row.key as? Long)?.toString() ?: "-"
                is InspectionResult.MetadataResult -> (row.key as? Long)?.toString() ?: "-"
                is InspectionResult.FilePathResult -> row.hash.toString()
                is InspectionResult.ErrorResult -> "-"
            }
            else -> null
        }
    }

    override fun getColumnClass(columnIndex: Int): Class<*> {
        // Reporting Integer for column 0 matches the Int returned for it, letting renderers and
        // sorters treat it numerically.
        return if (columnIndex == 0) Int::class.javaObjectType else String::class.java
    }

    /**
     * Updates the table with new rows.
     */
    fun setRows(newRows: List<InspectionResult>) {
        rows.clear()
        rows.addAll(newRows)
        // Listeners must be told after the swap so the table re-reads the row count and repaints.
        fireTableDataChanged()
    }

    /**
     * Gets the row data at the specified index.
     */
    fun getRowData(rowIndex: Int): InspectionResult? = rows.getOrNull(rowIndex)

    private fun formatKey(key: Any): String {
        return when (key) {
            is Long -> key.toString()
            is String -> if (key.length > 50) key.take(50) + "..." else key
            else -> key.toString()
        }
    }
}
