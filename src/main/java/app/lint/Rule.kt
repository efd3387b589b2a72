package app.lint

import com.altatix.linter.check.LintHit

/**
 * What a rule checks. Each kind tells which files it reads and where a file or a piece of text
 * matches it.
 */
public sealed interface Rule {
    /**
     * A short name for the check, such as "code" for CodeRule. The trial reports it as the rule's
     * kind.
     */
    public val kind: String

    public fun appliesTo(path: String): Boolean

    public fun findHits(file: SourceFile): List<LintHit>

    /** Runs the check over a bare piece of text, such as one of a rule's examples. */
    public fun findHitsIn(text: String): List<LintHit>
}
