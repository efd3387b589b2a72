/*
 * Maps file names to the language ids the parser takes, and tells which of those ids have a
 * grammar that loads. Detection goes by the lowercased last extension of the file's own name. Only
 * for .h does it read the content, to choose between C and C++.
 */
package app.lint

import com.altatix.sourceparser.SyntaxParser

/** The languages code rules read: their ids, display names, detection from a file name, and which grammars load here. */
object LanguageSupport {
    /**
     * The keys of this map are the set of known language ids.
     */
    val displayNames: Map<String, String> = mapOf(
        "java" to "Java",
        "kotlin" to "Kotlin",
        "swift" to "Swift",
        "python" to "Python",
        "go" to "Go",
        "rust" to "Rust",
        "c" to "C",
        "cpp" to "C++",
        "typescript" to "TypeScript",
        "tsx" to "TSX",
        "javascript" to "JavaScript",
        "php" to "PHP",
        "ruby" to "Ruby",
    )

    /**
     * Keys are lowercase extensions without the dot, and every value is a key of displayNames.
     */
    private val extensions: Map<String, String> = mapOf(
        "java" to "java",
        "kt" to "kotlin", "kts" to "kotlin",
        "swift" to "swift",
        "py" to "python", "pyi" to "python",
        "go" to "go",
        "rs" to "rust",
        "c" to "c",
        "cc" to "cpp", "cpp" to "cpp", "cxx" to "cpp", "c++" to "cpp", "hpp" to "cpp", "hh" to "cpp", "hxx" to "cpp",
        "ts" to "typescript", "mts" to "typescript", "cts" to "typescript",
        "tsx" to "tsx",
        "js" to "javascript", "jsx" to "javascript", "mjs" to "javascript", "cjs" to "javascript",
        "php" to "php",
        "rb" to "ruby", "rake" to "ruby", "gemspec" to "ruby",
    )

    /** C++ that a `.h` header gives away: classes, namespaces, templates, access labels, `::`. */
    private val cppMarkers = Regex("""\b(class|namespace|template|virtual|nullptr)\b|\b(public|private|protected)\s*:|::|#include\s*<(iostream|string|vector|memory|map)>""")

    fun knownLanguages(): Set<String> = displayNames.keys

    /** The languages whose grammar loads on this machine. */
    fun readableLanguages(): Set<String> = knownLanguages().filter(SyntaxParser::isAvailable).toSet()

    /** The language of [path] from its ending; a `.h` header is C++ when [content] reads as C++, else C. */
    fun detectLanguage(path: String, content: () -> String): String? {
        // Only the file's own name counts, so a dot in a folder name is ignored. src/Main.KT gives
        // kt, which maps to kotlin. A name with no dot gives an empty extension and null.
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        // content is a lambda, so the file is read only for .h headers.
        if (extension == "h") return if (cppMarkers.containsMatchIn(content())) "cpp" else "c"
        return extensions[extension]
    }

    /** A file a C++ rule also reads: any header, whatever its content. */
    fun isCppFile(path: String): Boolean = path.substringAfterLast('.', "").lowercase() in setOf("h", "hpp", "hh", "hxx")
}
