package com.altatix.linter.rule

import com.altatix.linter.LintRule

/** The outcome of a load: the usable rules, the broken ones, the disabled ids and a stamp. */
data class LoadedRules(
    val rules: List<LintRule> = emptyList(),
    val broken: List<BrokenRule> = emptyList(),
    val off: List<String> = emptyList(),
    val stamp: String = "",
) {
    /**
     * Still true when ids are off, since only usable and broken rules count.
     */
    val isEmpty get() = rules.isEmpty() && broken.isEmpty()

    companion object {
        val NONE = LoadedRules()
    }
}
