package app.lint

import com.altatix.linter.check.LintHit

/**
 * A check that reports every line matching [regex].
 *
 * Matching runs on a [BudgetedText]; a match that runs over its budget fails the check
 * with a [RuleFailure].
 */
class RegexCheck(val regex: Regex) : Rule {

    override val kind: String get() = "text"

    override fun appliesTo(path: String): Boolean = true

    /**
     * The message is built lazily, only when a line's match runs over budget.
     */
    override fun findHits(source: SourceFile): List<LintHit> = collectHits(source.lines) { line ->
        "its pattern takes too long on ${source.path} line $line"
    }

    override fun findHitsIn(text: String): List<LintHit> =
        collectHits(text.lines()) { line -> "its pattern takes too long on an example" }

    /**
     * Whether [regex] matches anywhere in [text]. Throws [RuleFailure] with [message] when
     * the match runs over its budget.
     */
    fun containsMatch(text: String, message: () -> String = { "its pattern takes too long" }): Boolean {
        return try {
            // Wrapping in BudgetedText makes an over-long match stop with BudgetExceeded rather
            // than run on.
            regex.containsMatchIn(BudgetedText(text))
        } catch (e: BudgetedText.BudgetExceeded) {
            throw RuleFailure(message())
        }
    }

    private fun collectHits(lines: List<String>, message: (Int) -> String): List<LintHit> =
        lines.mapIndexedNotNull { index, line ->
            LintHit(index + 1).takeIf { containsMatch(line) { message(index + 1) } }
        }

    companion object
}
