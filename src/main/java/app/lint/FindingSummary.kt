package app.lint

import com.altatix.client.linter.LintFoundMatch

/**
 * The matches of one scan, with a count per finding.
 */
class FindingSummary(
    /** The matches. */
    val findings: List<LintFoundMatch>,
    /** Match counts, keyed by finding. */
    val counts: Map<String, Int>,
    /** Messages about the scan. */
    val messages: List<String>,
) {
    /** The sum of all counts. */
    val total: Int = counts.values.sum()

    companion object {
        // Has no findings, counts or messages, so its total is 0.
        val Empty = FindingSummary(emptyList(), emptyMap(), emptyList())
    }
}
