package app.lint

import com.altatix.linter.LintRule
import com.altatix.linter.metric.Metric
import com.altatix.linter.rule.LoadedRules
import com.altatix.linter.threshold.ConfiguredThreshold
import com.altatix.linter.threshold.Threshold
import com.altatix.sourceparser.Language
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import java.io.StringReader
import java.security.MessageDigest

/**
 * Finds what a run judges one metric against, where that number came from, and one digest for all
 * of it.
 *
 * A configured threshold wins; otherwise the limit of the first rule that backs the metric is used,
 * looked up in the primary rules first and in the fallback rules only when none of those backs it.
 */
class ThresholdResolver(
    private val configured: List<ConfiguredThreshold>,
    private val primary: LoadedRules,
    private val primaryFiles: Map<String, String>,
    private val fallback: LoadedRules,
) {
    /**
     * What the run judges [metric] against and where that number came from, or null when no rule
     * backs the metric at all.
     */
    fun threshold(metric: Metric, language: Language): Threshold? {
        // The chain, not a merge: the fallback is only asked when no primary rule backs the metric.
        val primaryRule = primary.rules.firstOrNull { it.backs(metric, language) }
        // The fallback is asked only when no primary rule backs the metric.
        val rule = primaryRule
            ?: fallback.rules.firstOrNull { it.backs(metric, language) }
            ?: return null

        // A config that sets the metric wins outright; the number's origin is the config line.
        configured.firstOrNull { it.metric == metric.id }?.let {
            // A configured limit still needs a backing rule; without one the method has already
            // returned null. The first configured entry for the metric wins.
            return Threshold(metric, it.value, rule.id, "${it.file}:${it.line}")
        }

        // This cannot fail, because backs accepts only a MetricCheck.
        val check = rule.check as MetricCheck
        // A fallback rule has no file in primaryFiles, so its origin is the fixed "built-in".
        val origin =
            if (primaryRule != null) {
                "${rule.file}:${lineOfMax(primaryFiles[rule.file])}"
            } else {
                "built-in"
            }
        return Threshold(metric, check.threshold, rule.id, origin)
    }

    /** A hash of everything that can change the numbers. */
    val digest: String by lazy { computeDigest() }

    /** Whether this rule's check is a metric check for [metric] in [language]. */
    private fun LintRule.backs(metric: Metric, language: Language): Boolean {
        val metricCheck = check as? MetricCheck ?: return false
        return metricCheck.metric == metric && metricCheck.language == language
    }

    /**
     * The 1-based line of the top-level `max` key's value in a YAML rule file, or 1 when the text is
     * missing, does not parse, or has no such key.
     */
    private fun lineOfMax(text: String?): Int {
        val root: Node? = text?.let { runCatching { Yaml(LoaderOptions()).compose(StringReader(it)) }.getOrNull() }
        val mapping = root as? MappingNode ?: return 1
        val entry = mapping.value.firstOrNull { (it.keyNode as? ScalarNode)?.value == "max" } ?: return 1
        return entry.valueNode.startMark.line + 1
    }

    /** SHA-256 over the configured thresholds and both rule stamps, hex-encoded and kept whole. */
    private fun computeDigest(): String {
        val sha = MessageDigest.getInstance("SHA-256")
        // The sort is stable, so entries for the same metric keep their input order.
        for (t in configured.sortedWith(ThresholdComparator())) {
            // The NUL ends each record, so one record's fields cannot run into the next.
            sha.update("${t.metric}|${t.value}|${t.file}|${t.line}\u0000".toByteArray(Charsets.UTF_8))
        }
        sha.update("${primary.stamp}\u0000${fallback.stamp}".toByteArray(Charsets.UTF_8))
        // Each byte becomes two lower-case hex digits, 64 characters in all.
        return sha.digest().joinToString("") { "%02x".format(it) }
    }
}
