// Stand-in for the IntelliJ Platform: projects and ProjectManager, written from the plugin's callers.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

interface Project : ComponentManager {
    val name: String
    val basePath: String?
    val messageBus: MessageBus
}

/** Marks actions and factories that work while indexes are built. */
interface DumbAware

/** A project for a directory: named after it, with it as base path. */
internal class ProjectImpl(dir: Path) : ComponentManagerImpl(), Project {
    override val name: String = dir.fileName?.toString() ?: dir.toString()
    override val basePath: String = dir.toString().replace('\\', '/')
    override val messageBus = MessageBus()

    override fun toString() = "Project $name ($basePath)"
}

class ProjectManager private constructor() {
    private val projects = CopyOnWriteArrayList<Project>()

    val openProjects: Array<Project> get() = projects.toTypedArray()

    /** The open project for [dir], opened now if there is none. */
    @Synchronized
    fun openProject(dir: Path): Project {
        val normalized = dir.toAbsolutePath().normalize()
        return projects.firstOrNull { it.basePath == normalized.toString().replace('\\', '/') }
            ?: ProjectImpl(normalized).also { projects += it }
    }

    /**
     * No project-closing events are published, unlike the platform.
     */
    fun closeProject(project: Project) {
        projects -= project
        Disposer.dispose(project)
    }

    companion object {
        private val instance = ProjectManager()

        fun getInstance(): ProjectManager = instance
    }
}
