/*
 * Converts RuboCop's JSON report, grouped per file under "files", into analyzer findings, one per
 * offense that has a cop name. Each file's display path is computed once and shared by all of its
 * offenses. The category depends on the offense's severity or the cop's department.
 */
package app.lint

import com.altatix.staticanalysis.AnalyzerFinding
import java.nio.file.Path
import tools.jackson.databind.json.JsonMapper

object RubocopParser {
    private val knownSeverities = setOf("warning", "error", "fatal")
    private val mapper = JsonMapper.builder().build()

    fun parseRubocop(
        json: String,
        base: Path,
    ): List<AnalyzerFinding> {
        // Blank input yields no findings without reaching the parser.
        if (json.isBlank()) return emptyList()
        val results = mutableListOf<AnalyzerFinding>()
        val root = mapper.readTree(json)
        for (file in root.path("files")) {
            val path = file.path("path").asString("")
            val display = PathDisplay.toDisplayPath(path, base)
            for (offense in file.path("offenses")) {
                val cop = offense.path("cop_name").asString("")
                if (cop.isEmpty()) continue
                // Lowercased so that any casing of a severity matches the set.
                val severity = offense.path("severity").asString("").lowercase()
                val line = offense.path("location").path("start_line").asInt(1)
                val message = offense.path("message").asString("")
                val category = when {
                    severity in knownSeverities -> "concern"
                    // Security cops are concerns at any severity, for example "Security/Eval" at
                    // "convention".
                    cop.startsWith("Security/") -> "concern"
                    else -> "nit"
                }
                results += AnalyzerFinding("rubocop", cop, cop, display, line, message, category)
            }
        }
        return results
    }
}
