/*
 * Checks a lint rule and returns a readable problem for each rule it breaks, so an empty list
 * means the rule passed.
 */
package app.lint

import com.altatix.linter.LintRule

object RuleValidator {

    fun validate(rule: LintRule): List<String> = buildList {
        if (!ID_PATTERN.matches(rule.id)) {
            add("its id must be letters, digits, '-', '_' or '.', at most 80")
        }
        if (rule.title.isBlank()) add("it has no title")
        if (rule.message.isBlank()) add("it has no message")
        if (rule.severity !in LintRule.SEVERITIES) {
            add("its severity must be blocker, concern, question or nit")
        }
        // A RuleFailure thrown while checking skips the remaining check steps, and its message
        // becomes the last problem.
        try {
            val check = rule.check
            if (check is RegexCheck && check.containsMatch("")) {
                add("its pattern matches an empty line")
            }
            rule.examples.flag
                .filter { check.findHitsIn(it).isEmpty() }
                .forEach { add("it does not flag: ${it.trim()}") }
            rule.examples.pass
                .filter { check.findHitsIn(it).isNotEmpty() }
                .forEach { add("it flags what it must leave alone: ${it.trim()}") }
        } catch (failure: RuleFailure) {
            add(failure.message.orEmpty())
        }
    }

    private val ID_PATTERN = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{0,79}$")
}
