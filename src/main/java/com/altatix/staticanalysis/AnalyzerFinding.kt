package com.altatix.staticanalysis

/** One finding an analyzer reports on a review: who found it, its rule, where, and how serious. */
data class AnalyzerFinding(
    val analyzer: String,
    val ruleId: String,
    val rule: String,
    val file: String,
    val line: Int,
    val message: String,
    val severity: String,
)

/** What one analyzer gives a review: its findings, notes for the reader, and the file endings it covers. */
data class AnalyzerResult(
    val findings: List<AnalyzerFinding>,
    val notes: List<String>? = emptyList(),
    val supportedExtensions: Set<String> = emptySet(),
)
