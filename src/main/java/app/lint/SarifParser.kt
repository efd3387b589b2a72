package app.lint

import com.altatix.staticanalysis.AnalyzerFinding
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Path
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** Mapping of SARIF result level to staticanalysis severity. Levels not listed map to "nit". */
private val SARIF_LEVEL_MAP = mapOf(
    "error" to "concern",
    "warning" to "nit",
    "note" to "nit",
)

/** Mapper for SARIF reports. */
private val mapper: JsonMapper = JsonMapper.builder().build()

/**
 * Parses a detekt SARIF report and converts its results to staticanalysis [AnalyzerFinding]s.
 */
object SarifParser {

    fun parseSarif(text: String, root: Path): List<AnalyzerFinding> =
        mapper.readTree(text).path("runs")
            .flatMap { run -> run.path("results").mapNotNull { toFinding(it, root) } }

    private fun toFinding(result: JsonNode, root: Path): AnalyzerFinding? {
        // Only the first location of a result is used.
        val location = result.path("locations").path(0).path("physicalLocation")
        val uri = location.path("artifactLocation").path("uri").asString("")
        val localPath = localPathAsString(uri)
        // A missing startLine reads as 0 and drops the result below.
        val line = location.path("region").path("startLine").asInt(0)
        val ruleId = result.path("ruleId").asString("")

        return when {
            // Results with no usable path, no line of at least 1, or no ruleId are dropped rather
            // than reported without a place.
            localPath.isNullOrEmpty() || line < 1 || ruleId.isEmpty() -> null
            else -> AnalyzerFinding(
                analyzer = "detekt",
                ruleId = ruleId,
                rule = ruleId.substringAfterLast('.'),
                file = PathDisplay.toDisplayPath(localPath, root),
                line = line,
                message = result.path("message").path("text").asString(""),
                severity = SARIF_LEVEL_MAP[result.path("level").asString("")] ?: "nit",
            )
        }
    }

    /**
     * Resolves SARIF artifactLocation.uri to a local filesystem path.
     * Handles these cases:
     * - not a valid URI → the raw value, or null when it starts with `file:`
     * - file URI → Path.of(URI).toString() (null when the URI is not a usable path)
     * - scheme present but not file → null (drop result)
     * - no scheme → the URI's path
     */
    private fun localPathAsString(uriText: String): String? {
        val uri = try {
            URI(uriText)
        } catch (_: URISyntaxException) {
            // Taken as a plain path unless it claims the file scheme.
            return if (!uriText.startsWith("file:", ignoreCase = true)) uriText else null
        }
        return when {
            // A relative reference keeps its decoded path, e.g. "src/a%20b.kt" gives "src/a b.kt".
            uri.scheme == null -> uri.path
            uri.scheme.equals("file", ignoreCase = true) ->
                try {
                    // Path.of rejects file URIs it cannot map to a local path, such as ones with a
                    // host or query, by throwing IllegalArgumentException.
                    Path.of(uri).toString()
                } catch (_: IllegalArgumentException) {
                    null
                }
            else -> null
        }
    }
}
