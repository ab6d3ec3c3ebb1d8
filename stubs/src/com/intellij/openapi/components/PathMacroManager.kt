// Stand-in for the IntelliJ Platform: PathMacroManager, written from the plugin's callers.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

class PathMacroManager private constructor(private val project: Project) {
    /** [path] with the project's base path shown as `$PROJECT_DIR$`. */
    fun collapsePathNonNull(path: String): String {
        val base = project.basePath ?: return path
        return if (path == base || path.startsWith("$base/")) "\$PROJECT_DIR\$" + path.substring(base.length) else path
    }

    companion object {
        fun getInstance(project: Project): PathMacroManager = project.service()
    }
}
