/*
 * Tests how detekt YAML, ESLint JSON and Ruff TOML configs are read into configured thresholds,
 * each with its metric, value, file and line. Configs that cannot be read come back as messages
 * instead. The resolver tests check which rule a threshold comes from, in order of precedence, and
 * that its digest changes with the configured values but not with their order.
 */
package app.lint

import com.altatix.linter.metric.Metric
import com.altatix.linter.threshold.ConfiguredThreshold
import com.altatix.linter.threshold.Threshold
import com.altatix.linter.threshold.ThresholdRead
import com.altatix.sourceparser.Language
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

class ThresholdTest {
    /**
     * Pairs each metric/line entry with a value by position; zip stops at the shorter list, so
     * counts must match. Example: "parameters" to 9 with 6 gives ConfiguredThreshold("parameters",
     * 6, "detekt.yml", 9).
     */
    private fun read(vararg found: Pair<String, Int>, file: String, values: List<Int>) =
        ThresholdRead(found.zip(values) { (metric, line), value -> ConfiguredThreshold(metric, value, file, line) })

    @Test
    fun `detekt config gives active thresholds with their lines`() {
        val yaml = "complexity:\n  LongMethod:\n    active: true\n    threshold: 60\n  ComplexCondition:\n" +
            "    active: false\n    threshold: 4\n  LongParameterList:\n    functionThreshold: 6\n"
        assertEquals(read("function-lines" to 4, "parameters" to 9, file = "detekt.yml", values = listOf(60, 6)), ThresholdConfigReader.parse("detekt.yml", yaml))
        assertEquals(listOf("detekt.yml is not a YAML mapping; not read."), ThresholdConfigReader.parse("detekt.yml", "- a\n").unreadMessages)
    }

    @Test
    fun `eslint json gives enabled limits, a program is left unread`() {
        val json = "{\n\t\"rules\": {\n\t\t\"max-lines-per-function\": [\"error\", {\"max\": 50}],\n" +
            "\t\t\"max-depth\": [\"warn\", 4],\n\t\t\"max-params\": [\"off\", 2]\n\t}\n}\n"
        assertEquals(read("function-lines" to 3, "nesting-depth" to 4, file = ".eslintrc.json", values = listOf(50, 4)), RuleConfigReader.parse(".eslintrc.json", json))
        // A .js config is not evaluated, so it gives no thresholds, only a message.
        assertEquals(ThresholdRead(emptyList(), listOf("eslint.config.js is a program; not read.")), RuleConfigReader.parse("eslint.config.js", "{}"))
    }

    @Test
    fun `ruff pylint tables give limits in ruff toml and pyproject toml`() {
        val ruff = "line-length = 100\n[lint.pylint]\nmax-args = 6\nmax-nested-blocks = 4\n"
        assertEquals(read("parameters" to 3, "nesting-depth" to 4, file = "ruff.toml", values = listOf(6, 4)), ThresholdReader.readThresholds("ruff.toml", ruff))
        val pyproject = "[project]\nname = \"x\"\n\n[tool.ruff.pylint]\nmax-args = 7\n"
        assertEquals(read("parameters" to 5, file = "app/pyproject.toml", values = listOf(7)), ThresholdReader.readThresholds("app/pyproject.toml", pyproject))
        assertEquals(listOf("pyproject.toml is not valid TOML; not read."), ThresholdReader.readThresholds("pyproject.toml", "[x\n").unreadMessages)
    }

    /**
     * The max key sits on the fifth line of this text, which is why the expected source ends in
     * ":5".
     */
    private fun rule(id: String, metric: String, max: Int, flag: String) =
        "id: $id\nmessage: m\nmetric: $metric\nlanguage: kotlin\nmax: $max\nexamples:\n  flag: [\"$flag\"]\n  pass: [\"fun f() {}\"]\n"

    @Test
    fun `resolver prefers configured, then repository, then fallback rules`() {
        val path = RuleWriter.configPath("params")
        val primary = RuleLoader.buildRules(mapOf(path to rule("params", "parameters", 1, "fun f(a: Int, b: Int) {}")))
        val fallback = RuleLoader.buildRules(
            mapOf(
                "a.yaml" to rule("depth", "nesting-depth", 1, "fun f() { if (a) { if (b) { g() } } }"),
                "b.yaml" to rule("params2", "parameters", 0, "fun f(a: Int) {}"),
            ),
        )
        val plain = ThresholdResolver(emptyList(), primary, mapOf(path to rule("params", "parameters", 1, "")), fallback)
        // With nothing configured, the primary rule's max is used, and its source points into the
        // rule text stored under the same path.
        assertEquals(Threshold(Metric.PARAMETERS, 1, "params", "$path:5"), plain.threshold(Metric.PARAMETERS, Language.KOTLIN))
        // No primary rule measures nesting depth, so the fallback rule is used and labelled
        // "built-in".
        assertEquals(Threshold(Metric.NESTING_DEPTH, 1, "depth", "built-in"), plain.threshold(Metric.NESTING_DEPTH, Language.KOTLIN))
        assertNull(plain.threshold(Metric.PARAMETERS, Language.PYTHON))

        val configured = listOf(ConfiguredThreshold("parameters", 6, "detekt.yml", 9), ConfiguredThreshold("condition-parts", 2, "detekt.yml", 4))
        val resolver = ThresholdResolver(configured, primary, emptyMap(), fallback)
        assertEquals(Threshold(Metric.PARAMETERS, 6, "params", "detekt.yml:9"), resolver.threshold(Metric.PARAMETERS, Language.KOTLIN))
        // A configured value with no rule for its metric gives no threshold.
        assertNull(resolver.threshold(Metric.CONDITION_PARTS, Language.KOTLIN))
        assertNotEquals(plain.digest, resolver.digest)
        // Reversing the configured list keeps the digest, so it does not depend on order.
        assertEquals(resolver.digest, ThresholdResolver(configured.reversed(), primary, emptyMap(), fallback).digest)
    }
}
