package app.lint

import com.altatix.staticanalysis.AnalyzerFinding
import tools.jackson.databind.json.JsonMapper
import java.nio.file.Path

object KtlintReportParser {
    private val mapper = JsonMapper.builder().build()

    fun parseKtlintReport(report: String, root: Path): List<AnalyzerFinding> {
        val findings = mutableListOf<AnalyzerFinding>()
        val files = mapper.readTree(report)
        for (file in files) {
            val displayPath = PathDisplay.toDisplayPath(file.path("file").asString(""), root)
            for (error in file.path("errors")) {
                val ruleId = error.path("rule").asString("")
                // Errors without a rule, or whose file yields an empty display path, are dropped
                // rather than reported.
                if (ruleId.isEmpty() || displayPath.isEmpty()) continue

                // A missing line becomes 1, and 0 or negative lines are raised to 1.
                findings += AnalyzerFinding(
                    analyzer = "ktlint",
                    ruleId = ruleId,
                    rule = ruleId,
                    file = displayPath,
                    line = error.path("line").asInt(1).coerceAtLeast(1),
                    message = error.path("message").asString(""),
                    severity = "nit",
                )
            }
        }
        return findings
    }
}
