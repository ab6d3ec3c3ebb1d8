// Stand-in for the IntelliJ Platform: Logger, written from the plugin's callers.
package com.intellij.openapi.diagnostic

/** Writes warnings and errors to stderr, with the throwable's stack trace. */
class Logger private constructor(private val name: String) {
    fun warn(message: String?, t: Throwable? = null) = log("WARN", message, t)
    fun warn(t: Throwable) = log("WARN", t.message, t)
    fun error(message: String?, t: Throwable? = null) = log("ERROR", message, t)
    fun error(t: Throwable) = log("ERROR", t.message, t)

    private fun log(level: String, message: String?, t: Throwable?) {
        System.err.println("$level - $name - $message")
        t?.printStackTrace()
    }

    companion object {
        fun getInstance(category: Class<*>): Logger = Logger(category.name)
        fun getInstance(category: String): Logger = Logger(category)
    }
}

/** The logger of the caller's class. */
fun Any.fileLogger(): Logger = Logger.getInstance(javaClass)
