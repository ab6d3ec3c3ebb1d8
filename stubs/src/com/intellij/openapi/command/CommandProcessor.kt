// Stand-in for the IntelliJ Platform: CommandProcessor, written from the plugin's callers.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class CommandProcessor private constructor() {
    /** The name of the command being executed; null outside [executeCommand]. */
    @Volatile
    var currentCommandName: String? = null
        private set

    fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?) {
        val outer = currentCommandName
        currentCommandName = name
        try {
            runnable.run()
        } finally {
            currentCommandName = outer
        }
    }

    companion object {
        private val instance = CommandProcessor()

        fun getInstance(): CommandProcessor = instance
    }
}
