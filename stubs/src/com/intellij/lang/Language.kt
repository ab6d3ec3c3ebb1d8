// Stand-in for the IntelliJ Platform: Language, written from the plugin's callers.
package com.intellij.lang

/**
 * No id registry or duplicate check, unlike the platform.
 */
open class Language(val id: String)
