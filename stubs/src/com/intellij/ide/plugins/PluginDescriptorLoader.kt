// Stand-in for the IntelliJ Platform: the plugin.xml loader, written from the plugin's callers.
package com.intellij.ide.plugins

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Reads META-INF/plugin.xml from the classpath once, on first use.
 * For the stand-in IDE main: [toolWindows] (id, factoryClass, anchor) and [actionGroups] (id, className, text,
 * with their [ActionDescriptor]s); make the classes with [newInstance].
 * [extensions] gives the implementation class names registered on an extension point, e.g.
 * "com.intellij.editorFactoryListener" (EditorFactory) or the plugin's own; [registryKeys] maps key to default.
 */
object PluginDescriptorLoader {
    class ToolWindowDescriptor(val id: String, val factoryClass: String, val anchor: String)
    class ActionDescriptor(val id: String, val className: String, val text: String)
    class GroupDescriptor(val id: String, val className: String, val text: String, val popup: Boolean, val actions: List<ActionDescriptor>)

    val registryKeys: Map<String, String>
    val toolWindows: List<ToolWindowDescriptor>
    val actionGroups: List<GroupDescriptor>
    private val extensionsByPoint: Map<String, List<String>>

    init {
        val url = PluginDescriptorLoader::class.java.classLoader.getResource("META-INF/plugin.xml")
            ?: error("META-INF/plugin.xml is not on the classpath")
        val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
        val keys = LinkedHashMap<String, String>()
        val windows = mutableListOf<ToolWindowDescriptor>()
        val extensions = LinkedHashMap<String, MutableList<String>>()
        for (block in root.children("extensions")) {
            val ns = block.getAttribute("defaultExtensionNs")
            for (e in block.children()) when (e.tagName) {
                "registryKey" -> keys[e.getAttribute("key")] = e.getAttribute("defaultValue")
                "toolWindow" -> windows += ToolWindowDescriptor(e.getAttribute("id"), e.getAttribute("factoryClass"), e.getAttribute("anchor"))
                else -> extensions.getOrPut("$ns.${e.tagName}") { mutableListOf() } += e.getAttribute("implementation")
            }
        }
        registryKeys = keys
        toolWindows = windows
        extensionsByPoint = extensions
        /**
         * Only groups directly under actions are read, with their direct actions; the platform
         * also handles nested groups, references and add-to-group.
         */
        actionGroups = root.children("actions").flatMap { it.children("group") }.map { g ->
            val actions = g.children("action").map { ActionDescriptor(it.getAttribute("id"), it.getAttribute("class"), it.getAttribute("text")) }
            GroupDescriptor(g.getAttribute("id"), g.getAttribute("class"), g.getAttribute("text"), g.getAttribute("popup") == "true", actions)
        }
    }

    fun extensions(extensionPoint: String): List<String> = extensionsByPoint[extensionPoint].orEmpty()

    /** An instance of [className] made by its no-argument constructor. */
    fun newInstance(className: String): Any =
        Class.forName(className).getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    private fun Element.children(tag: String? = null): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
}
