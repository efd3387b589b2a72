package app.lint

import com.altatix.linter.rule.LoadedRules
import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.AnalyzerResult
import java.util.TreeSet

/**
 * The repository's own rules, run over each changed chunk of the analyzed input. Only findings
 * that cover a changed line of their chunk are reported.
 *
 * [loader] supplies the rules for an input; by default [RuleLoader.loadFromProject].
 */
class LinterAnalyzer(private val loader: (AnalysisInput) -> LoadedRules = RuleLoader::loadFromProject) : Analyzer {
  override val id = "linter"
  override val name = "This repository's rules"

  /** The stamp of the rules loaded for this input. */
  fun stampFor(input: AnalysisInput): String = loader(input).stamp

  /** The findings of [analyze] for this input. */
  fun findingsFor(input: AnalysisInput, cancelled: () -> Boolean): List<AnalyzerFinding> = analyze(input, cancelled).findings

  override fun analyze(input: AnalysisInput, cancelled: () -> Boolean): AnalyzerResult {
    // The loader runs on every call, and stampFor and findingsFor each call it again.
    val loaded = loader(input)
    if (loaded.isEmpty) return AnalyzerResult(emptyList()) // contributes nothing
    val notes = mutableListOf<String>()
    for (broken in loaded.broken) notes += "Rule file ${broken.file} is not run: ${broken.problems.joinToString("; ")}."
    val runner = RuleRunner(loaded.rules)
    val findings = mutableListOf<AnalyzerFinding>()
    for (chunk in input.files) {
      // Cancellation is checked only between chunks, and findings gathered so far are still
      // returned.
      if (cancelled()) break
      // With no changed line, no finding could be kept, so linting is skipped.
      if (chunk.changedLines.isEmpty() || chunk.lines.isEmpty()) continue
      val sorted = TreeSet(chunk.changedLines)
      val result = runner.lint(chunk.path, chunk.lines.joinToString("\n"))
      notes += result.notes
      for (finding in result.findings) {
        // Kept only when a changed line of this chunk lies in [line, endLine]; reported on the
        // first such line.
        val changedLine = sorted.ceiling(finding.line) ?: continue
        if (changedLine > finding.endLine) continue
        findings += AnalyzerFinding(
          id, finding.rule.id, finding.rule.title, finding.path, changedLine, finding.message, finding.rule.severity,
        )
      }
    }
    // One finding per rule, file and line.
    val seen = HashSet<Triple<String, String, Int>>()
    // The first finding in chunk order wins; a later duplicate is dropped even if its message
    // differs.
    return AnalyzerResult(findings.filter { seen.add(Triple(it.ruleId, it.file, it.line)) }, notes)
  }

  companion object
}
