package com.intellij.code.provenance.core.chatter

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

data class ChatterResult(val exitCode: Int, val stdout: String, val stderr: String, val timedOut: Boolean)

/**
 * Runs the `chatter` command line at [executable].
 */
class ChatterRunner(private val executable: Path) {

    /**
     * Runs chatter with [args] in [workDir]; a run that outlasts the time limit is killed and reported as timed out.
     */
    fun run(args: List<String>, workDir: Path): ChatterResult {
        val stdout = Files.createTempFile("chatter", ".out")
        val stderr = Files.createTempFile("chatter", ".err")
        try {
            val process = ProcessBuilder(listOf(executable.toString()) + args)
                .directory(workDir.toFile())
                .redirectOutput(stdout.toFile())
                .redirectError(stderr.toFile())
                .start()
            val finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            if (!finished) process.destroyForcibly().waitFor()
            return ChatterResult(process.exitValue(), String(Files.readAllBytes(stdout)), String(Files.readAllBytes(stderr)), !finished)
        }
        finally {
            Files.deleteIfExists(stdout)
            Files.deleteIfExists(stderr)
        }
    }

    companion object {
        private const val TIMEOUT_SECONDS = 30L

        /** A runner for the `chatter` found on PATH, or null where there is none. */
        fun fromProvider(): ChatterRunner? =
            System.getenv("PATH").orEmpty().split(File.pathSeparator)
                .filter { it.isNotEmpty() }
                .map { Path.of(it, "chatter") }
                .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
                ?.let { ChatterRunner(it) }
    }
}
