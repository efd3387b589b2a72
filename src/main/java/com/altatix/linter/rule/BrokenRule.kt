package com.altatix.linter.rule

/** A rule that would not parse, and why. */
data class BrokenRule(val file: String, val id: String?, val problems: List<String>)
