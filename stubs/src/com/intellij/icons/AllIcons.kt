// Stand-in for the IntelliJ Platform: the icons the plugin names, as blank 16 x 16 placeholders, written from the plugin's callers.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

/**
 * Blank images, unlike the platform's real icons.
 */
private fun blank(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

object AllIcons {
    object General {
        val User = blank()
        val ArrowDown = blank()
        val ArrowRight = blank()
        val GearPlain = blank()
        val ChevronUp = blank()
    }

    object Actions {
        val EditSource = blank()
        val Execute = blank()
    }

    object Nodes {
        val Folder = blank()
    }
}
