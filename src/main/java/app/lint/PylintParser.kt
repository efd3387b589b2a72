/*
 * Turns Pylint's JSON array of messages into analyzer findings. It skips any message without a
 * symbol or a path, rewrites paths against the base directory and folds Pylint types into blocker,
 * concern or nit.
 */
package app.lint

import com.altatix.staticanalysis.AnalyzerFinding
import java.nio.file.Path
import tools.jackson.databind.json.JsonMapper

object PylintParser {
    // Pylint message types mapped to review categories; anything else is a nit.
    private val severityMap =
        mapOf("fatal" to "blocker", "error" to "blocker", "warning" to "concern")

    private val mapper = JsonMapper.builder().build()

    fun parsePylint(
        json: String,
        base: Path,
    ): List<AnalyzerFinding> {
        val results = mutableListOf<AnalyzerFinding>()
        val root = mapper.readTree(json)
        for (violation in root) {
            val rule = violation.path("symbol").asString("")
            val path = violation.path("path").asString("")
            if (rule.isEmpty() || path.isEmpty()) continue
            val display = PathDisplay.toDisplayPath(path, base)
            // A missing line reads as 1, and values of 0 or below are clamped to 1.
            val line = violation.path("line").asInt(1).coerceAtLeast(1)
            val message = violation.path("message").asString("")
            val type = violation.path("type").asString("")
            // A "convention" type is absent from the map, so it becomes a nit.
            val category = severityMap[type] ?: "nit"
            results += AnalyzerFinding("pylint", rule, rule, display, line, message, category)
        }
        return results
    }
}
