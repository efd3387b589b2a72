package app.lint

import com.altatix.staticanalysis.AnalyzerFinding
import java.nio.file.Path
import tools.jackson.databind.json.JsonMapper

/**
 * Parses golangci-lint's JSON report into golangci-lint [AnalyzerFinding] domain objects.
 *
 * The report reads `{ "Issues": [ { "FromLinter", "Text", "Severity", "Pos": {
 * "Filename", "Line" } } ] }`. An issue of severity `error`, or from one of [knownLinters],
 * is a `concern`; any other is a `nit`.
 */
object GolangciParser {

    private val mapper = JsonMapper.builder().build()

    /** Linters whose issues are always a `concern`. */
    private val knownLinters = setOf("errcheck", "govet", "staticcheck", "gosec", "bodyclose", "nilerr", "sqlclosecheck", "errorlint")

    /** Parses one JSON report. Blank input yields no findings. Issues without a `FromLinter` are skipped. */
    fun parseGolangci(text: String, root: Path): List<AnalyzerFinding> {
        // Blank text is answered before parsing, so empty tool output gives no findings.
        if (text.isBlank()) return emptyList()
        // A report without `Issues` iterates as empty.
        return mapper.readTree(text).path("Issues").mapNotNull { issue ->
            val fromLinter = issue.path("FromLinter").asString("")
            if (fromLinter.isEmpty()) {
                null
            } else {
                val position = issue.path("Pos")
                // Lowercased so "ERROR" and "Error" both count as error.
                val severity = issue.path("Severity").asString("").lowercase()
                AnalyzerFinding(
                    analyzer = "golangci-lint",
                    ruleId = fromLinter,
                    rule = fromLinter,
                    file = PathDisplay.toDisplayPath(position.path("Filename").asString(""), root),
                    line = position.path("Line").asInt(1),
                    message = issue.path("Text").asString(""),
                    severity = if (severity == "error" || fromLinter in knownLinters) "concern" else "nit",
                )
            }
        }
    }
}
