// Stand-in for the IntelliJ Platform: VcsRevisionNumber, written from the plugin's callers.
package com.intellij.openapi.vcs.history

/**
 * Declares no members; the platform's has asString and compareTo.
 */
interface VcsRevisionNumber
