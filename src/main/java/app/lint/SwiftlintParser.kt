/*
 * Maps SwiftLint's JSON array of violations to analyzer findings. It returns none for blank input
 * and skips violations without a rule id.
 */
package app.lint

import com.altatix.staticanalysis.AnalyzerFinding
import java.nio.file.Path
import tools.jackson.databind.json.JsonMapper

object SwiftlintParser {
    private val mapper = JsonMapper.builder().build()

    fun parseSwiftlint(
        json: String,
        base: Path,
    ): List<AnalyzerFinding> {
        if (json.isBlank()) return emptyList()
        val results = mutableListOf<AnalyzerFinding>()
        val root = mapper.readTree(json)
        for (violation in root) {
            val ruleId = violation.path("rule_id").asString("")
            if (ruleId.isEmpty()) continue
            // Lowercased so that any casing of "error" matches below.
            val severity = violation.path("severity").asString("").lowercase()
            val path = violation.path("file").asString("")
            val display = PathDisplay.toDisplayPath(path, base)
            // A missing line reads as 1.
            val line = violation.path("line").asInt(1)
            val message = violation.path("reason").asString("")
            // Only errors are concerns; "warning" or a missing severity gives a nit.
            val category = if (severity == "error") "concern" else "nit"
            results += AnalyzerFinding("swiftlint", ruleId, ruleId, display, line, message, category)
        }
        return results
    }
}
