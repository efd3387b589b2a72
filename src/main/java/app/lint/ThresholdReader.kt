package app.lint

import com.altatix.linter.threshold.ConfiguredThreshold
import com.altatix.linter.threshold.ThresholdRead
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Reads a project's own metric thresholds out of the Pylint tables of its Ruff config.
 *
 * Each key is looked up in both `lint.pylint` and `pylint`, and every positive integer found is
 * returned. A config with no limit in it yields nothing.
 *
 * Pure: the config text comes in, the limits come back out, and the caller decides where it was
 * read from.
 */
object ThresholdReader {

    /** The TOML keys a limit is written under, mapped to the metric id each one backs. */
    private val thresholdKeys: Map<String, String> = mapOf(
        "max-args" to "parameters",
        "max-nested-blocks" to "nesting-depth",
    )

    /**
     * One mapper is shared by every call.
     */
    private val mapper = TomlMapper()

    /**
     * Parses one config file and returns the limits it sets. A file that is not valid TOML is
     * reported, not read.
     */
    fun readThresholds(path: String, text: String): ThresholdRead {
        // Invalid TOML returns a result with no limits and one message instead of throwing.
        val root = try {
            mapper.readTree(text)
        } catch (e: JacksonException) {
            return ThresholdRead(
                emptyList(),
                listOf("$path is not valid TOML; not read."),
            )
        }
        // pyproject.toml nests Ruff's config under [tool.ruff]; a ruff.toml is the table itself.
        val tablePrefix = if (path.substringAfterLast('/') == "pyproject.toml") listOf("tool", "ruff") else emptyList()
        // Kept for findKeyLine, because the parsed tree carries no line numbers.
        val lines = text.lines()
        // Both tables are read, `lint.pylint` first, so a key set in each yields two limits.
        val sections = listOf(tablePrefix + listOf("lint", "pylint"), tablePrefix + "pylint")

        val thresholds = mutableListOf<ConfiguredThreshold>()
        for (section in sections) {
            // A table missing at any depth leaves null, and that section is skipped.
            val table = section.fold(root) { node, key -> node?.get(key) } ?: continue
            for ((key, metric) in thresholdKeys) {
                val value = table.get(key) ?: continue
                // Zero, negatives, floats such as 5.0, strings and values too big for an int are
                // dropped without a message.
                if (!value.isInt || value.asInt() <= 0) continue
                thresholds.add(ConfiguredThreshold(metric, value.asInt(), path, findKeyLine(lines, section, key)))
            }
        }
        return ThresholdRead(thresholds)
    }

    /**
     * The 1-based line a limit is set on. Only plain `[a.b.c]` headers are matched and the key splits
     * at the first `=`; an array-of-tables header (`[[`) leaves the section, and a key that is not
     * found gives the document's first line.
     */
    private fun findKeyLine(lines: List<String>, section: List<String>, key: String): Int {
        var current = emptyList<String>()
        lines.forEachIndexed { index, rawLine ->
            val line = rawLine.trim()
            if (line.startsWith("[")) {
                current = if (line.startsWith("[[")) {
                    emptyList()
                } else {
                    // `[tool."ruff".lint.pylint]` becomes tool, ruff, lint, pylint.
                    line.removePrefix("[")
                        .substringBefore("]")
                        .split('.')
                        .map { it.trim().trim('"', '\'') }
                }
                // A header line is never itself a key line.
                return@forEachIndexed
            }
            // `max-args = 5` gives `max-args`. A line with no `=` never matches, even if it is
            // only the key.
            if (current == section && line.substringBefore('=').trim() == key && line.contains('=')) {
                return index + 1
            }
        }
        // A key written any other way, such as dotted under a parent table, falls through to here.
        return 1
    }
}
