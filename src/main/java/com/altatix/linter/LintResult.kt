package com.altatix.linter

/** The findings of one file's lint, and notes on rules that could not run. */
data class LintResult(
    val findings: List<LintFinding>,
    val notes: List<String> = emptyList(),
)
