// Stand-in for the IntelliJ Platform: the contents of a tool window, written from the plugin's callers.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String)

/** The contents of a tool window; disposing it disposes the components that are [Disposable]. */
class ContentManager : Disposable {
    private val list = mutableListOf<Content>()

    val contents: Array<Content> get() = list.toTypedArray()

    fun addContent(content: Content) {
        list += content
    }

    override fun dispose() {
        list.forEach { (it.component as? Disposable)?.let(Disposer::dispose) }
        list.clear()
    }
}

object ContentFactory {
    fun getInstance(): ContentFactory = this

    fun createContent(component: JComponent, displayName: String, isLockable: Boolean): Content = Content(component, displayName)
}
