package com.altatix.client.linter

/** The result of trying a draft rule on the open folder. */
data class LintRuleTrial(
    val id: String,
    val title: String = "",
    val severity: String = "",
    val check: String = "",
    val language: String? = null,
    val message: String = "",
    val sentence: String = "",
    val yaml: String = "",
    val examples: List<LintExampleResult> = emptyList(),
    val matches: List<LintMatch> = emptyList(),
    val total: Int = 0,
    val files: Int = 0,
    val lines: Int = 0,
    val tried: List<LintFileResult> = emptyList(),
    val problems: List<String> = emptyList(),
    val ready: Boolean = false,
)

/** One example and whether the rule treated it as it should: flagged when [flag], left alone otherwise. */
data class LintExampleResult(val code: String, val flag: Boolean, val ok: Boolean)

/** A file the draft was run on whole: its matches, or a note saying why it was not read. */
data class LintFileResult(
    val path: String,
    val matches: List<LintMatch> = emptyList(),
    val note: String? = null,
)

/** One matched line. */
data class LintMatch(val path: String, val line: Int, val text: String)
