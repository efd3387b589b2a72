/*
 * Flattens a PHPStan JSON report, whose files object maps each file name to its messages, into
 * concern-severity AnalyzerFinding records.
 */
package app.lint

import com.altatix.staticanalysis.AnalyzerFinding
import tools.jackson.databind.json.JsonMapper
import java.nio.file.Path

object PhpstanReportParser {
    private val mapper = JsonMapper.builder().build()

    fun parsePhpstanReport(report: String, root: Path): List<AnalyzerFinding> {
        // A blank report yields no findings without being parsed.
        if (report.isBlank()) return emptyList()

        return mapper.readTree(report).path("files").properties().flatMap { (file, fileReport) ->
            val displayPath = PathDisplay.toDisplayPath(file, root)
            fileReport.path("messages").mapNotNull { message ->
                val messageText = message.path("message").asString("")
                // Messages without text are skipped.
                if (messageText.isEmpty()) return@mapNotNull null

                // An absent or empty identifier falls back to "phpstan" as the rule id.
                val identifier = message.path("identifier").asString("").ifEmpty { "phpstan" }
                // The line is used as reported, defaulting to 1 when absent.
                AnalyzerFinding(
                    analyzer = "phpstan",
                    ruleId = identifier,
                    rule = identifier,
                    file = displayPath,
                    line = message.path("line").asInt(1),
                    message = messageText,
                    severity = "concern",
                )
            }
        }
    }
}
