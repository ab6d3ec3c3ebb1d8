/*
 * Checks that the dev action group and its actions show or hide by two registry flags: the group
 * follows only the module flag, while the child actions need both. The group and its children are
 * built by reflection from the plugin.xml group descriptor. Each check calls update on a fresh
 * event that carries the project and a file, then reads the resulting visibility.
 */
package com.intellij.code.provenance.dev.actions

import com.intellij.code.provenance.TestProject
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DevActionsVisibilityTest {
    @Test
    fun `dev group and actions follow their registry flags`() {
        val module = "code.provenance.dev.module.enabled"
        val actions = "code.provenance.dev.actions.enabled"
        TestProject(mapOf("a.txt" to "a\n"), mapOf(module to false, actions to false)).use { t ->
            val descriptor = PluginDescriptorLoader.actionGroups.single { it.id == "CodeProvenance.DevActions" }
            val group = PluginDescriptorLoader.newInstance(descriptor.className) as AnAction
            val children = descriptor.actions.map { PluginDescriptorLoader.newInstance(it.className) as AnAction }
            fun AnAction.visible(file: VirtualFile = t.file("a.txt")) =
                AnActionEvent(t.project, mapOf(CommonDataKeys.VIRTUAL_FILE to file)).also { update(it) }.presentation.isVisible
            fun visibility() = listOf(group.visible()) + children.map { it.visible() }

            // Each expected list holds the group first, then its children. So the descriptor must
            // list exactly three actions, or the sizes differ and the assertion fails.
            assertEquals(listOf(false, false, false, false), visibility())
            Registry.get(module).setValue(true)
            assertEquals(listOf(true, false, false, false), visibility())
            Registry.get(actions).setValue(true)
            assertEquals(listOf(true, true, true, true), visibility())
            // With both flags on, the blame action still hides when the event's file is a
            // directory, here the folder holding a.txt.
            assertEquals(false, children.filterIsInstance<BlameWithChatterAction>().single().visible(t.file("a.txt").parent!!))
        }
    }
}
