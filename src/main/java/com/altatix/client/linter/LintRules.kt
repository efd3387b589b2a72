package com.altatix.client.linter

/** The rules of the open folder as the app's client reads them. */
data class LintRules(
    val rules: List<LintRuleSummary> = emptyList(),
    val broken: List<LintBrokenRule> = emptyList(),
    val off: List<String> = emptyList(),
)

/** One rule that runs. */
data class LintRuleSummary(
    val id: String,
    val title: String,
    val severity: String,
    val check: String,
    val language: String?,
    val message: String,
    val file: String,
    val sentence: String,
)

/** A rule file that is not run, and why. */
data class LintBrokenRule(val file: String, val id: String?, val problems: List<String>)
