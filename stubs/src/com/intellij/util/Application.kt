// Stand-in for the IntelliJ Platform: the `application` shortcut, written from the plugin's callers.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()
