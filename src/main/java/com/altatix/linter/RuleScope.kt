/*
 * Filters file paths for a rule: a path must match an include glob when any are given, match no
 * exclude glob, and agree with the optional test flag.
 */
package com.altatix.linter

import app.lint.GlobMatcher
import lint.TestPaths

data class RuleScope(
    val include: List<String> = emptyList(),
    val exclude: List<String> = emptyList(),
    val tests: Boolean? = null
) {
    private val included = include.map { GlobMatcher(it) }
    private val excluded = exclude.map { GlobMatcher(it) }

    fun appliesTo(path: String): Boolean {
        // An empty include list lets every path through this step, so exclusions alone can scope a
        // rule.
        if (included.isNotEmpty() && included.none { it.matches(path) }) return false
        if (excluded.any { it.matches(path) }) return false
        // A null tests flag matches both test and non-test paths.
        if (tests != null && tests != TestPaths.isTest(path)) return false
        return true
    }
}
