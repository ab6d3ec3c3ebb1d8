// Stand-in for the IntelliJ Platform: ExtensionPointName, written from the plugin's callers.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginDescriptorLoader
import java.util.concurrent.ConcurrentHashMap

/** The extensions registered in plugin.xml on the extension point [name], made once each. */
class ExtensionPointName<T : Any>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T>
        get() = instances.getOrPut(name) { PluginDescriptorLoader.extensions(name).map(PluginDescriptorLoader::newInstance) } as List<T>

    companion object {
        private val instances = ConcurrentHashMap<String, List<Any>>()

        fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
    }
}
