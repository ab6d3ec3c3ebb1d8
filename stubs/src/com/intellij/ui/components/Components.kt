// Stand-in for the IntelliJ Platform: Swing components, thin subclasses of Swing's own, written from the plugin's callers.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.ListModel

open class JBLabel : JLabel {
    constructor() : super()
    constructor(text: String) : super(text)
    constructor(icon: Icon) : super(icon)
}

/** A read-only pane showing its text as HTML. */
open class JBHtmlPane : JEditorPane("text/html", "") {
    init {
        isEditable = false
    }
}

open class JBCheckBox(text: String) : JCheckBox(text)

open class JBList<E>(model: ListModel<E>) : JList<E>(model)

open class JBScrollPane(view: Component) : JScrollPane(view)

open class JBTabbedPane : JTabbedPane()

open class JBTextArea : JTextArea()
