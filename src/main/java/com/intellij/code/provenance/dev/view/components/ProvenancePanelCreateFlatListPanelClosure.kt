/*
 * Swing paints every row of the list with the one panel this renderer returns, so each call to
 * getListCellRendererComponent overwrites the labels left by the previous row before handing the
 * panel back. Only the background follows the list's selection state.
 */
package com.intellij.code.provenance.dev.view.components

import com.intellij.code.provenance.dev.view.presenter.ChangePresenter
import com.intellij.code.provenance.dev.view.presenter.color
import com.intellij.code.provenance.dev.view.presenter.icon
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

/**
 * Renders a list row as the tree does: the kind's icon and colour, the caption, and the entry's time on the right.
 */
internal class ProvenancePanelCreateFlatListPanelClosure : JPanel(BorderLayout()), ListCellRenderer<ChangePresenter> {
    private val caption = JLabel()
    private val time = JLabel().apply { foreground = JBColor.GRAY }

    init {
        add(caption, BorderLayout.CENTER)
        add(time, BorderLayout.EAST)
    }

    override fun getListCellRendererComponent(
        list: JList<out ChangePresenter>,
        value: ChangePresenter?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean,
    ): Component {
        // The background is set before the null check, so even a row without a value shows the
        // list's selection or normal colour.
        background = if (isSelected) list.selectionBackground else list.background
        if (value == null) return this
        caption.icon = value.kind.icon()
        caption.foreground = value.kind.color()
        caption.text = value.caption
        time.text = ChangePresenter.formatEntryDateTime(value.timestamp)
        return this
    }
}
