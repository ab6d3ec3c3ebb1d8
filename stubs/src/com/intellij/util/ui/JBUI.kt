// Stand-in for the IntelliJ Platform: sizes and borders (unscaled), written from the plugin's callers.
package com.intellij.util.ui

import java.awt.Dimension
import javax.swing.border.EmptyBorder

object JBUI {
    fun size(width: Int, height: Int): Dimension = Dimension(width, height)

    object Borders {
        fun empty(offsets: Int = 0): EmptyBorder = EmptyBorder(offsets, offsets, offsets, offsets)
        fun empty(topAndBottom: Int, leftAndRight: Int): EmptyBorder = EmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
        fun emptyLeft(offset: Int): EmptyBorder = EmptyBorder(0, offset, 0, 0)
        fun emptyTop(offset: Int): EmptyBorder = EmptyBorder(offset, 0, 0, 0)
    }
}
