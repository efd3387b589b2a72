/*
 * Maps Ruff's JSON array of diagnostics to analyzer findings. It skips entries without a rule code
 * and classes each finding by the first letter of its code.
 */
package app.lint

import com.altatix.staticanalysis.AnalyzerFinding
import java.nio.file.Path
import tools.jackson.databind.json.JsonMapper

object RuffParser {
    // Rule code prefixes whose findings are reported as concerns.
    private val codePrefixes = setOf('F', 'S', 'B')
    private val mapper = JsonMapper.builder().build()

    fun parseRuff(
        json: String,
        base: Path,
    ): List<AnalyzerFinding> {
        val results = mutableListOf<AnalyzerFinding>()
        val root = mapper.readTree(json)
        for (issue in root) {
            val code = issue.path("code").asString("")
            // Skipping empty codes also keeps code.first() below from throwing.
            if (code.isEmpty()) continue
            val path = issue.path("filename").asString("")
            val display = PathDisplay.toDisplayPath(path, base)
            val line = issue.path("location").path("row").asInt(1)
            val message = issue.path("message").asString("")
            // For example "F401" starts with F and is a concern, while "E501" is a nit.
            val category = if (code.first() in codePrefixes) "concern" else "nit"
            results += AnalyzerFinding("ruff", code, code, display, line, message, category)
        }
        return results
    }
}
