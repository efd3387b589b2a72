package com.altatix.linter.check

/** One finding from a check: the lines it spans and its named captures. */
data class LintHit(
    val line: Int,
    val endLine: Int = line,
    val captures: Map<String, String> = emptyMap(),
)
