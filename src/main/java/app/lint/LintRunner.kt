/*
 * Reads and lints a list of files concurrently, then condenses each file's raw findings into a
 * capped FindingSummary that is handed to a caller-supplied callback. scanFiles launches one
 * coroutine per file and limits them with a semaphore. Each coroutine calls lintFile, which reads
 * the text on the IO dispatcher and runs the shared RuleRunner. selectFiles chooses and sorts the
 * paths beforehand, and createAccumulator sizes a ScanAccumulator to the same list so that
 * callback indices match its slots.
 */
package app.lint

import com.altatix.client.linter.LintFoundMatch
import com.altatix.linter.LintRule
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class LintRunner(
    private val root: Path,
    private val rules: List<LintRule>,
    val files: List<String>,
    private val maxPerRule: Int,
    private val reader: (Path) -> String?,
) {
    private val engine = RuleRunner(rules)

    /**
     * The accumulator gets one slot per entry in files, so every index that scanFiles passes to
     * the callback is a valid slot.
     */
    fun createAccumulator(): ScanAccumulator = ScanAccumulator(rules, files.size, maxPerRule)

    suspend fun scanFiles(scanner: suspend (index: Int, file: String, summary: FindingSummary?) -> Unit) = coroutineScope {
        // Bounds how many files are read and linted at the same time.
        val semaphore = Semaphore(AppDispatchers.parallelism() * 2)
        files.forEachIndexed { index, file ->
            launch(AppDispatchers.dispatcher()) {
                // The permit covers only reading and linting; the callback runs after the permit
                // is released, so a slow callback does not hold up other reads.
                val summary = semaphore.withPermit { lintFile(file) }
                ensureActive()
                // Coroutines can finish in any order, so the index, not the order of calls, tells
                // the receiver which file the summary belongs to.
                scanner(index, file, summary)
            }
        }
    }

    private suspend fun lintFile(file: String): FindingSummary? {
        // When the reader returns null, lintFile returns a null summary, which callers treat as an
        // unreadable file.
        val text = runInterruptible(Dispatchers.IO) { reader(root.resolve(file)) } ?: return null
        val result = engine.lint(file, text)
        if (result.findings.isEmpty()) {
            // A file with neither findings nor notes shares the single Empty summary.
            if (result.notes.isEmpty()) return FindingSummary.Empty
            return FindingSummary(findings = emptyList(), counts = emptyMap(), messages = result.notes)
        }
        val lines = text.lines()
        val counts = mutableMapOf<String, Int>()
        val findings = mutableListOf<LintFoundMatch>()
        result.findings.forEach { finding ->
            val rule = finding.rule
            // For example, with maxPerRule 2 and three findings for rule A, counts records A=3 but
            // only two matches are kept.
            val nextCount = (counts[rule.id] ?: 0) + 1
            counts[rule.id] = nextCount
            // Every finding is counted, but only the first maxPerRule per rule are kept.
            if (nextCount <= maxPerRule) {
                findings.add(
                    LintFoundMatch(
                        rule = rule.id,
                        title = rule.title,
                        severity = rule.severity,
                        path = file,
                        line = finding.line,
                        text = lines.getOrNull(finding.line - 1)?.trim().orEmpty(),
                    ),
                )
            }
        }

        return FindingSummary(
            findings = findings,
            counts = counts,
            messages = result.notes,
        )
    }

    companion object {
        fun selectFiles(
            rules: List<LintRule>,
            indexedFiles: List<String>,
            allowedPaths: AllowedPaths,
        ): List<String> = indexedFiles
            .filter { file -> allowedPaths.isPathAllowed(file) && rules.any { it.appliesTo(file) } }
            .sorted()
    }
}
