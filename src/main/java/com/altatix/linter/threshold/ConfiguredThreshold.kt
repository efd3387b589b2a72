package com.altatix.linter.threshold

/** A limit a project's own linter config sets for a metric, with the file and line it is on. */
data class ConfiguredThreshold(val metric: String, val value: Int, val file: String, val line: Int)
