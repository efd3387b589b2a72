package com.altatix.linter

/** One line a rule matched in the folder, with its trimmed text. */
data class ScanMatch(val path: String, val line: Int, val text: String)
