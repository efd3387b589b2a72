package app.lint

import com.altatix.linter.LintFinding
import com.altatix.linter.LintResult
import com.altatix.linter.LintRule
import com.altatix.linter.check.LintHit

/** Runs the applicable rules over one file and lines the findings up by line number, then rule id. */
class RuleRunner(private val rules: List<LintRule>) {

  fun lint(path: String, content: String): LintResult {
    val applicable = rules.filter { it.appliesTo(path) }
    if (applicable.isEmpty()) return LintResult(emptyList()) // no rule applies to this path

    val file = SourceFile(path, content)
    val findings = mutableListOf<LintFinding>()
    val problems = mutableListOf<String>()
    for (rule in applicable) {
      val hits = try {
        rule.check.findHits(file)
      } catch (e: RuleFailure) {
        // One rule failing is not a reason to say nothing about the other rules' findings.
        problems += "Rule ${rule.id} could not check $path: ${e.message}."
        // Later rules still run; the problem travels with the findings instead of replacing them.
        continue
      }
      for (hit in hits) findings += toFinding(rule, path, hit)
    }
    // The sort is stable, so hits from one rule on the same line keep the order its check
    // returned.
    return LintResult(findings.sortedWith(compareBy({ it.line }, { it.rule.id })), problems)
  }

  private fun toFinding(rule: LintRule, path: String, hit: LintHit) =
    LintFinding(rule, path, hit.line, hit.endLine, message = substitute(rule.message, hit.captures))

  private companion object {
    /** `$NAME` (or `$$$NAME`) placeholders with upper-case names; group 1 is the capture key. */
    private val PLACEHOLDER = Regex("""\$(?:\$\$)?([A-Z_][A-Z0-9_]*)""")
    private val WHITESPACE_RUN = Regex("""\s+""")

    /** Placeholders with no capture are left as written; filled ones have whitespace runs
     *  collapsed to one space and are trimmed. */
    fun substitute(template: String, captures: Map<String, String>): String {
      if (captures.isEmpty()) return template
      // For example, `$A and $B` with captures {B=" x\n  y "} gives `$A and x y`.
      return PLACEHOLDER.replace(template) { match ->
        captures[match.groupValues[1]]?.let { WHITESPACE_RUN.replace(it, " ").trim() } ?: match.value
      }
    }
  }
}
