/*
 * Checks the files of one language by compiling their text into a CompiledPattern and turning its
 * matches into LintHit values. findHits reuses the pattern cached on the SourceFile, while
 * findHitsIn compiles a bare snippet. A compile failure becomes a RuleFailure that names the
 * language. A BudgetedText overrun during matching becomes a RuleFailure with the sentence the
 * caller supplies.
 */
package app.lint

import com.altatix.linter.check.LintHit
import tools.jackson.databind.JsonNode

/** A check that looks for a code pattern in the files of one language. */
public class CodeRule internal constructor(
    public val language: String,
    private val flags: PatternFlags,
    private val rule: JsonNode?,
    private val constraints: JsonNode?,
) : Rule {

    override val kind: String get() = "code"

    /**
     * The language is detected from the path alone, since the text supplier yields an empty
     * string; a cpp rule also takes any path isCppFile accepts.
     */
    override fun appliesTo(path: String): Boolean =
        LanguageSupport.detectLanguage(path) { "" } == language || (language == "cpp" && LanguageSupport.isCppFile(path))

    override fun findHits(file: SourceFile): List<LintHit> {
        // A file whose detected language differs, or is null, gets no hits.
        if (file.language != language) return emptyList()
        val pattern = runGuarded { file.getPattern() } ?: return emptyList()
        return toHits(pattern) { "its pattern takes too long on ${file.path}" }
    }

    override fun findHitsIn(text: String): List<LintHit> =
        toHits(runGuarded { CompiledPattern(language, text) }) {
            "its pattern takes too long on an example"
        }

    /**
     * A BudgetExceeded is rethrown as it is, so only other exceptions become the language-specific
     * RuleFailure below.
     */
    private fun <T> runGuarded(block: () -> T): T =
        try {
            block()
        } catch (failure: BudgetedText.BudgetExceeded) {
            throw failure
        } catch (failure: Exception) {
            val name = LanguageSupport.displayNames[language] ?: language
            throw RuleFailure(
                if (LanguageSupport.readableLanguages().contains(language)) {
                    "the file could not be read as $name"
                } else {
                    "the $name grammar is not on this machine yet"
                },
            )
        }

    private fun toHits(pattern: CompiledPattern, message: () -> String): List<LintHit> =
        try {
            // Each hit's map holds the converted captures plus each text name's text, or an empty
            // string when that is null; on a shared name the text entry wins.
            pattern.findAll(flags)
                .map { match ->
                    LintHit(
                        match.position.line,
                        match.endPosition.line,
                        match.captures.mapValues { (_, capture) -> pattern.convert(capture) } +
                            match.texts.keys.associateWith { name -> match.textOf(name).orEmpty() },
                    )
                }
                .distinctBy { it.line }
                .toList()
        } catch (exceeded: BudgetedText.BudgetExceeded) {
            throw RuleFailure(message())
        }

    public companion object {
        private val LANGUAGE_ALIASES: Map<String, String> = mapOf(
            "kt" to "kotlin",
            "ts" to "typescript",
            "js" to "javascript",
            "jsx" to "javascript",
            "py" to "python",
            "rs" to "rust",
            "golang" to "go",
            "rb" to "ruby",
            "c++" to "cpp",
            "cc" to "cpp",
        )

        /** Maps a language name or a common alias to the tool's own name, or null if the tool does not know it. */
        public fun normalizeLanguage(name: String): String? {
            // For example " KT " becomes "kt", then "kotlin"; a name with no alias passes through,
            // and the result is null unless knownLanguages lists it.
            val key = name.trim().lowercase()
            val canonical = LANGUAGE_ALIASES[key] ?: key
            return canonical.takeIf { it in LanguageSupport.knownLanguages() }
        }
    }
}
