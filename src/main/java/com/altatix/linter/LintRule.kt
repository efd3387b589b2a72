package com.altatix.linter

import app.lint.Rule

/**
 * Data-class equality compares every field, so two rules sharing an id are equal only if check and
 * all other fields match.
 */
data class LintRule(
    val id: String,
    val title: String,
    val severity: String,
    val message: String,
    val check: Rule,
    val scope: RuleScope = RuleScope(),
    val examples: RuleExamples = RuleExamples(),
    val sentence: String = "",
    val file: String = "",
    /** Optional fix text; null when the rule has none. */
    val fix: String? = null
) {
    /** True when the rule is in scope for a file path (scope + check, together). */
    fun appliesTo(path: String): Boolean = scope.appliesTo(path) && check.appliesTo(path)

    companion object {
        // Known severity names, in this order.
        val SEVERITIES = listOf("blocker", "concern", "question", "nit")
    }
}
