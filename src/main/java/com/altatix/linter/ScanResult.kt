/*
 * Holds one scan's matches, its total, file and line counts, and problems.
 */
package com.altatix.linter

data class ScanResult(
    val matches: List<ScanMatch>,
    val total: Int,
    val files: Int,
    val lines: Int,
    val problems: List<String>,
)
