// Stand-in for the IntelliJ Platform: PlainTextLanguage, written from the plugin's callers.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

class PlainTextLanguage private constructor() : Language("TEXT") {
    companion object {
        @JvmField
        val INSTANCE = PlainTextLanguage()
    }
}
