// Stand-in for the IntelliJ Platform: PropertiesComponent, written from the plugin's callers.
package com.intellij.ide.util

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** A project's properties, kept in memory. */
class PropertiesComponent private constructor() {
    private val values = ConcurrentHashMap<String, String>()

    fun getValue(key: String): String? = values[key]

    /** Sets [key] to [value]; null removes it. */
    fun setValue(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }

    companion object {
        fun getInstance(project: Project): PropertiesComponent = project.service()
    }
}
