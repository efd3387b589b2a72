package com.altatix.linter

/** One finding of a rule in a file: the lines it spans and its message with captures filled in. */
data class LintFinding(
    val rule: LintRule,
    val path: String,
    val line: Int,
    val endLine: Int,
    val message: String,
)
