// Stand-in for the IntelliJ Platform: a table, a thin subclass of Swing's own, written from the plugin's callers.
package com.intellij.ui.table

import javax.swing.JTable
import javax.swing.table.TableModel

open class JBTable(model: TableModel) : JTable(model) {
    /** Whether both the horizontal and the vertical grid lines are shown. */
    var showGrid: Boolean
        get() = showHorizontalLines && showVerticalLines
        @JvmName("setShowGridProperty") set(value) = setShowGrid(value)
}
