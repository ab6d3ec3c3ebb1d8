// Stand-in for the IntelliJ Platform: colors, splitter, colored tree renderer, collapsible panel and animated icon, written from the plugin's callers.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.JTree
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.tree.TreeCellRenderer

/** A color; the stand-in has no dark theme, so it is just the given color. */
open class JBColor(color: Color) : Color(color.rgb, true) {
    companion object {
        val GRAY = JBColor(Color.GRAY)
        val ORANGE = JBColor(Color.ORANGE)
        val BLUE = JBColor(Color.BLUE)
        fun border(): Color = JBColor(Color(0xD1D1D1))
    }
}

/** A split pane; [vertical] puts the components one above the other, the first taking [proportion] of the space. */
open class JBSplitter(vertical: Boolean, private val proportion: Float) :
    JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
    private var placed = false

    init {
        resizeWeight = proportion.toDouble()
    }

    var firstComponent: JComponent?
        get() = getLeftComponent() as JComponent?
        set(value) = setLeftComponent(value)

    var secondComponent: JComponent?
        get() = getRightComponent() as JComponent?
        set(value) = setRightComponent(value)

    override fun doLayout() {
        if (!placed && width > 0 && height > 0) {
            placed = true
            setDividerLocation(proportion.toDouble())
        }
        super.doLayout()
    }
}

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
    companion object {
        const val STYLE_PLAIN = 0
        val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
    }
}

/** A tree cell renderer showing the appended fragments, each in its color, one after the other in a label. */
abstract class ColoredTreeCellRenderer : JLabel(), TreeCellRenderer {
    private val fragments = StringBuilder()

    abstract fun customizeCellRenderer(
        tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean
    )

    fun append(text: String, attributes: SimpleTextAttributes) {
        val escaped = text.replace("&", "&amp;").replace("<", "&lt;")
        val color = attributes.fgColor
        fragments.append(if (color == null) escaped else "<font color='#%06x'>%s</font>".format(color.rgb and 0xFFFFFF, escaped))
    }

    /** The stand-in does not lay out at [padding] with [align]: the fragment follows after a gap. */
    fun append(text: String, attributes: SimpleTextAttributes, padding: Int, align: Int) {
        fragments.append("&nbsp;&nbsp;&nbsp;")
        append(text, attributes)
    }

    override fun getTreeCellRendererComponent(
        tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean
    ): Component {
        fragments.setLength(0)
        icon = null
        customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
        text = "<html>$fragments</html>"
        isOpaque = selected
        background = UIManager.getColor("Tree.selectionBackground")
        return this
    }
}

/** [content] under a title button that hides and shows it. */
class CollapsiblePanel(
    content: JComponent,
    collapseButtonAtLeft: Boolean,
    isCollapsed: Boolean,
    collapseIcon: Icon,
    expandIcon: Icon,
    title: String,
) : JPanel(BorderLayout()) {
    init {
        val button = JButton(title)
        button.horizontalAlignment = SwingConstants.LEFT
        button.horizontalTextPosition = if (collapseButtonAtLeft) SwingConstants.TRAILING else SwingConstants.LEADING
        button.isBorderPainted = false
        button.isContentAreaFilled = false
        fun show(visible: Boolean) {
            content.isVisible = visible
            button.icon = if (visible) collapseIcon else expandIcon
            revalidate()
        }
        button.addActionListener { show(!content.isVisible) }
        show(!isCollapsed)
        add(button, BorderLayout.NORTH)
        add(content, BorderLayout.CENTER)
    }
}

/** A 16 x 16 icon; the stand-in does not animate it and paints nothing. */
open class AnimatedIcon : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16

    class Default : AnimatedIcon()
}
