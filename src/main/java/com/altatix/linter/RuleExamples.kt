package com.altatix.linter

/** The snippets a rule must flag and the ones it must leave alone. */
data class RuleExamples(
    val flag: List<String> = emptyList(),
    val pass: List<String> = emptyList(),
)
