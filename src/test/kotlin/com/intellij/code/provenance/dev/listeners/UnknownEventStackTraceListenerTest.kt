/*
 * With the dev module and the stack trace flag on, captures System.err around two edits. A typed
 * edit must log nothing, while an edit made under the "Cut" command is reported as an unknown
 * change with its file path and offset.
 */
package com.intellij.code.provenance.dev.listeners

import com.intellij.code.provenance.TestProject
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnknownEventStackTraceListenerTest {
    @Test
    fun `logs edits of unknown kind with file and offset`() {
        val flags = mapOf<String, Any>(
            "code.provenance.dev.module.enabled" to true,
            "code.provenance.should.generate.stack.trace.for.unknown.events" to true,
        )
        TestProject(mapOf("a.txt" to "hello world\n"), flags).use { t ->
            val editor = t.editor("a.txt")
            val err = System.err
            val logged = ByteArrayOutputStream()
            // Autoflush makes each write reach the buffer at once. The original stream is restored
            // in finally, so a failed assertion cannot leave System.err redirected for later
            // tests.
            System.setErr(PrintStream(logged, true))
            try {
                t.type(editor, 0, "ab")
                // The snapshot is taken before the cut, so the check below covers only the typed
                // edit.
                val typed = logged.toString()
                t.insert(editor, 5, "x", "Cut")
                assertFalse("Unknown document change" in typed, typed)
            } finally {
                System.setErr(err)
            }
            val log = logged.toString()
            assertTrue("Unknown document change event detected:\n  File: ${t.file("a.txt").path}\n  Offset: 5\n" in log, log)
        }
    }
}
