package app.lint

public class SourceFile(
    public val path: String,
    public val source: String,
) {
    public val lines: List<String> by lazy { source.lines() }

    /** Detected from the path, with the text handed over as well. */
    public val language: String? by lazy { LanguageSupport.detectLanguage(path) { source } }

    /**
     * The pattern is compiled on the first call and reused after that. A file with no language
     * returns null and caches nothing.
     */
    private var cachedPattern: CompiledPattern? = null

    public fun getPattern(): CompiledPattern? {
        val language = language ?: return null
        return cachedPattern ?: CompiledPattern(language, source).also { cachedPattern = it }
    }
}
