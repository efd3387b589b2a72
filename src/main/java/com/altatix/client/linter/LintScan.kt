package com.altatix.client.linter

/** One page of a scan's progress; the done page carries the finished record. */
data class LintScanProgress(
    val folder: String? = null,
    val scanId: String? = null,
    val state: String = "idle",
    val scanPaths: List<String> = emptyList(),
    val total: Int = 0,
    val read: Int = 0,
    val findings: Int = 0,
    val current: String? = null,
    val fileFindings: List<LintFileFound> = emptyList(),
    val matches: List<LintFoundMatch> = emptyList(),
    val startedAt: Long? = null,
    val completedAt: Long? = null,
    val findingRecord: LintScan? = null,
    val error: String? = null,
    val revision: Long = 0,
)

/** The finished record of a scan: one entry per rule and the number of files read. */
data class LintScan(val rules: List<LintRuleScan> = emptyList(), val files: Int = 0)

/** One rule's part of a finished scan. */
data class LintRuleScan(
    val ruleId: String,
    val title: String,
    val severity: String,
    val matches: List<LintMatch>,
    val findings: Int,
    val issues: List<String>,
)

/** A file with findings, and how many. */
data class LintFileFound(val path: String, val findings: Int)

/** One finding of a scan. */
data class LintFoundMatch(
    val rule: String,
    val title: String,
    val severity: String,
    val path: String,
    val line: Int,
    val text: String,
)
