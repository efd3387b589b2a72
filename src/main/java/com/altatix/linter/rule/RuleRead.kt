/*
 * Each rule file read ends in exactly one case: a usable rule, a broken one, or a disabled id.
 */
package com.altatix.linter.rule

import com.altatix.linter.LintRule

/** One file, read. */
sealed interface RuleRead {
    data class Ready(val rule: LintRule) : RuleRead

    data class Broken(val broken: BrokenRule) : RuleRead

    data class Off(val id: String) : RuleRead
}
