/*
 * Collects per-file FindingSummary results into running progress snapshots and a final scan
 * report. addResult takes the index supplied by LintRunner.scanFiles, updates the counters that
 * toProgress copies, and stores summaries by index. buildScan later walks the stored summaries in
 * file order to build per-rule match lists, totals and messages. The mutable state has no
 * synchronization of its own.
 */
package app.lint

import com.altatix.client.linter.LintFileFound
import com.altatix.client.linter.LintFoundMatch
import com.altatix.client.linter.LintMatch
import com.altatix.client.linter.LintRuleScan
import com.altatix.client.linter.LintScan
import com.altatix.client.linter.LintScanProgress
import com.altatix.linter.LintRule

internal class ScanAccumulator(
    private val rules: List<LintRule>,
    private var total: Int,
    private val maxPerRule: Int,
) {
    /**
     * Slots stay null for files that could not be read and for files with nothing to report.
     */
    private val results = arrayOfNulls<FindingSummary>(total)
    private var read = 0
    private var findings = 0
    private var current: String? = null
    private val fileFindings = mutableListOf<LintFileFound>()
    private val matches = mutableListOf<LintFoundMatch>()
    private val ruleCounts = mutableMapOf<String, Int>()

    fun addResult(index: Int, file: String, summary: FindingSummary?) {
        // A missing summary means the file could not be read; it no longer counts toward the total.
        if (summary == null) {
            total--
            return
        }
        read++
        current = file
        // Files that have only messages are stored for buildScan but return before the counters
        // below.
        if (summary.total > 0 || summary.messages.isNotEmpty()) results[index] = summary
        if (summary.total == 0) return
        findings += summary.total
        fileFindings.add(LintFileFound(file, summary.total))
        summary.findings.forEach { item ->
            val nextCount = (ruleCounts[item.rule] ?: 0) + 1
            ruleCounts[item.rule] = nextCount
            if (nextCount <= maxPerRule) matches.add(item)
        }
    }

    /**
     * The lists are copied so that later addResult calls do not change a snapshot that has already
     * been emitted.
     */
    fun toProgress(progress: LintScanProgress): LintScanProgress = progress.copy(
        total = total,
        read = read,
        findings = findings,
        current = current,
        fileFindings = fileFindings.toList(),
        matches = matches.toList(),
    )

    fun buildScan(): LintScan {
        val matchesByRule = rules.associate { rule -> rule.id to mutableListOf<LintMatch>() }
        val ruleCountsByRule = mutableMapOf<String, Int>()
        val messages = mutableListOf<String>()
        // Walking by index makes the report follow sorted file order no matter which files
        // finished first.
        results.forEach { summary ->
            summary ?: return@forEach
            summary.findings.forEach { match ->
                val ruleMatches = matchesByRule[match.rule] ?: return@forEach
                if (ruleMatches.size < maxPerRule) {
                    ruleMatches.add(LintMatch(match.path, match.line, match.text))
                }
            }
            // Counts are the uncapped totals, so a rule's findings can exceed the size of its
            // match list.
            summary.counts.forEach { (ruleId, count) ->
                ruleCountsByRule[ruleId] = (ruleCountsByRule[ruleId] ?: 0) + count
            }
            messages.addAll(summary.messages)
        }
        val ruleScans = rules.map { rule ->
            LintRuleScan(
                ruleId = rule.id,
                title = rule.title,
                severity = rule.severity,
                matches = matchesByRule[rule.id].orEmpty(),
                findings = ruleCountsByRule[rule.id] ?: 0,
                issues = messages.filter { it.startsWith("Rule ${rule.id} ") },
            )
        }
        // read counts only the files that were read successfully.
        return LintScan(ruleScans, read)
    }
}
