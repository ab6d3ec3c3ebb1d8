// Stand-in for the IntelliJ Platform: DynamicBundle, written from the plugin's callers.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

/** Messages of the resource bundle [bundleFqn], formatted with MessageFormat. */
open class DynamicBundle(private val anchor: Class<*>, private val bundleFqn: String) {
    /**
     * Default locale only; the platform also checks language packs.
     */
    private val bundle by lazy { ResourceBundle.getBundle(bundleFqn, java.util.Locale.getDefault(), anchor.classLoader) }

    fun getMessage(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
