// Stand-in for the Git plugin of the IntelliJ Platform: GitRevisionNumber and the `git` runner, written from the plugin's callers.
package git4idea

import com.intellij.openapi.vcs.history.VcsRevisionNumber
import java.io.IOException
import java.nio.file.Path
import java.util.Date

/** A commit [rev] made at [timestamp]. */
class GitRevisionNumber(val rev: String, val timestamp: Date) : VcsRevisionNumber {
    override fun toString() = rev
}

/** The stdout of `git args` run in [dir], or null when git fails or is missing. */
internal fun runGit(dir: Path, vararg args: String): String? = try {
    val process = ProcessBuilder("git", *args).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val out = process.inputStream.readBytes().toString(Charsets.UTF_8)
    if (process.waitFor() == 0) out else null
} catch (_: IOException) {
    null
}
