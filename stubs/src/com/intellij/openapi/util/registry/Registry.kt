// Stand-in for the IntelliJ Platform: Registry, written from the plugin's callers.
package com.intellij.openapi.util.registry

import com.intellij.ide.plugins.PluginDescriptorLoader
import java.util.concurrent.ConcurrentHashMap

/** Keys declared in plugin.xml; a system property of the same name overrides the default. */
object Registry {
    private val values = ConcurrentHashMap<String, RegistryValue>()

    fun get(key: String): RegistryValue = values.getOrPut(key) {
        RegistryValue(key, PluginDescriptorLoader.registryKeys[key] ?: throw IllegalArgumentException("Undeclared registry key: $key"))
    }

    fun `is`(key: String): Boolean = get(key).asBoolean()

    fun `is`(key: String, defaultValue: Boolean): Boolean =
        if (key in PluginDescriptorLoader.registryKeys) get(key).asBoolean() else defaultValue
}

class RegistryValue internal constructor(val key: String, private val defaultValue: String) {
    @Volatile
    private var value: String? = null

    fun asString(): String = value ?: System.getProperty(key) ?: defaultValue
    fun asBoolean(): Boolean = asString().toBoolean()
    fun asInteger(): Int = asString().trim().toInt()

    fun setValue(value: Boolean) = setValue(value.toString())
    fun setValue(value: Int) = setValue(value.toString())
    fun setValue(value: String) {
        this.value = value
    }
}
