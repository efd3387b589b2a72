package app.lint

/**
 * The allowed root folders. An empty list, or one containing the empty-string
 * sentinel, means the whole project root.
 *
 * The list is normalized and de-duplicated at construction: backslashes become slashes,
 * empty and `.` segments are dropped (so leading and trailing slashes are trimmed), and any
 * entry with a `..` segment is rejected up front (HTTP 400), so every consumer sees the same
 * root set and a `..` entry can never escape during containment checks.
 *
 * @property roots normalized, de-duplicated root paths
 */
class AllowedPaths(paths: List<String>) {
    /**
     * Normalizing before de-duplicating merges spellings such as "src/", "./src" and "src\" into
     * the one root "src".
     */
    val roots: List<String> = paths.map(PathNormalizer::normalize).distinct()

    /** An empty list (or one containing the empty-string sentinel) allows the whole project root. */
    private val allowAll: Boolean = roots.isEmpty() || roots.contains("")

    /**
     * The "/" suffix stops root "src" from admitting "srcfoo/a.kt". The checked path is compared
     * as given and is not normalized.
     */
    fun isPathAllowed(path: String): Boolean = allowAll || roots.any { root ->
        path.startsWith("$root/") || path == root
    }

    /**
     * Normalizes one allowed-root entry to a forward-slash relative path.
     *
     * Splits on either separator, drops empty and `.` segments, and rejects any `..` segment
     * with [CodedException] (HTTP 400).
     */
    private companion object PathNormalizer {
        fun normalize(path: String): String {
            val segments = path.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
            if (segments.any { it == ".." }) {
                throw CodedException(400, "That folder is outside the open folder.")
            }
            // An entry made only of separators or dots, such as "/" or "./", becomes "" and so
            // allows the whole project.
            return segments.joinToString("/")
        }
    }
}
