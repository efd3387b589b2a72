/*
 * Turns a path string into display text: unparsable input comes back unchanged, relative paths are
 * normalized with forward slashes, and absolute paths under the base are made relative to it.
 */
package app.lint

import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

object PathDisplay {

    fun toDisplayPath(path: String, base: Path): String {
        val parsed = try {
            Path.of(path).normalize()
        } catch (e: InvalidPathException) {
            return path
        }

        if (!parsed.isAbsolute) return parsed.invariantSeparatorsPathString

        val normalizedBase = base.normalize()
        // With base /repo, /repo/src/../A.kt becomes A.kt, and a path outside the base comes back
        // as given.
        return if (parsed.startsWith(normalizedBase)) {
            normalizedBase.relativize(parsed).invariantSeparatorsPathString
        } else {
            path
        }
    }
}
