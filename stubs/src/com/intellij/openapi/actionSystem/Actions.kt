// Stand-in for the IntelliJ Platform: actions, their events and data keys, written from the plugin's callers.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

enum class ActionUpdateThread { BGT, EDT }

class Presentation(var text: String? = null) {
    var isEnabled = true
    var isVisible = true

    var isEnabledAndVisible: Boolean
        get() = isEnabled && isVisible
        set(value) {
            isEnabled = value
            isVisible = value
        }
}

class DataKey<T>(val name: String) {
    companion object {
        fun <T> create(name: String): DataKey<T> = DataKey(name)
    }
}

object CommonDataKeys {
    val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
}

/** An invocation or an update of an action: the [project] and the context [data], such as the selected file. */
class AnActionEvent(
    val project: Project?,
    private val data: Map<DataKey<*>, Any?> = emptyMap(),
    val presentation: Presentation = Presentation(),
) {
    /**
     * The value comes from a fixed map, with no data context or providers.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = data[key] as T?
}

abstract class AnAction {
    abstract fun actionPerformed(e: AnActionEvent)

    open fun update(e: AnActionEvent) {}

    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

/** A group of actions, its children declared in plugin.xml; performing the group itself does nothing. */
open class DefaultActionGroup : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {}
}
