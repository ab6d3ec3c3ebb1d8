// Stand-in for the IntelliJ Platform: a combo box, a thin subclass of Swing's own, written from the plugin's callers.
package com.intellij.openapi.ui

import javax.swing.JComboBox

open class ComboBox<E> : JComboBox<E>()
