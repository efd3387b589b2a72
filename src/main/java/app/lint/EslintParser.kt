package app.lint

import com.altatix.staticanalysis.AnalyzerFinding
import java.nio.file.Path
import tools.jackson.databind.json.JsonMapper

/**
 * Parses ESLint's JSON report into ESLint [AnalyzerFinding] domain objects.
 *
 * The report holds one entry per linted file with its path in `filePath` and a
 * `messages` array of `{ ruleId, severity, message, line }`. The rule id is both the
 * finding's `ruleId` and its linter; severity 2 is a `concern`, anything else a `nit`.
 */
object EslintParser {

    private val mapper = JsonMapper.builder().build()

    /** Parses one JSON report. Findings without a ruleId are skipped. */
    fun parseEslint(text: String, root: Path): List<AnalyzerFinding> =
        mapper.readTree(text).flatMap { fileReport ->
            val displayPath = PathDisplay.toDisplayPath(fileReport.path("filePath").asString(""), root)
            fileReport.path("messages").mapNotNull { message ->
                val ruleId = message.path("ruleId").asString("")
                // A message without a rule id cannot be attributed to a linter, so it is dropped.
                if (ruleId.isEmpty()) {
                    null
                } else {
                    AnalyzerFinding(
                        analyzer = "eslint",
                        ruleId = ruleId,
                        rule = ruleId,
                        file = displayPath,
                        line = message.path("line").asInt(1),
                        message = message.path("message").asString(""),
                        severity = if (message.path("severity").asInt(0) == 2) "concern" else "nit",
                    )
                }
            }
        }
}
