package app.lint

import com.altatix.linter.threshold.ConfiguredThreshold
import com.altatix.linter.threshold.ThresholdRead
import java.io.StringReader
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode

/**
 * Reads a legacy ESLint rule configuration (JSON or YAML) into the configured threshold
 * keys we honor. Pure given the content (the caller reads the file): no IO.
 *
 * Files with a JavaScript or TypeScript extension are programs that are never parsed:
 * they are reported as unread and contribute nothing.
 *
 * Only the array rule format under `rules:` is read:
 *  - `["off"|"0", …]` → not configured (not enforced);
 *  - `[severity, N, …]` / `[severity, {"max"|"maximum": N, …}]` with a positive `N` →
 *    configured threshold `N`;
 *  - anything else contributes nothing.
 */
object RuleConfigReader {
    /** ESLint legacy rule name -> the threshold key. */
    private val legacyKeyMap = mapOf(
        "max-lines-per-function" to "function-lines",
        "max-depth" to "nesting-depth",
        "max-params" to "parameters"
    )

    private val sourceExtensions = listOf(".js", ".cjs", ".mjs", ".ts", ".cts", ".mts")
    private val disabledValues = setOf("off", "0")

    fun parse(fileName: String, content: String): ThresholdRead {
        // This is checked before parsing, so a program is reported even if its text would parse as
        // YAML.
        if (sourceExtensions.any { fileName.endsWith(it) }) {
            return ThresholdRead(emptyList(), unreadMessages = listOf("$fileName is a program; not read."))
        }
        // JSON content goes through the same YAML parser; its tab indentation, which YAML refuses,
        // becomes spaces.
        val root = runCatching {
            Yaml(LoaderOptions()).compose(StringReader(content.replace('\t', ' ')))
        }.getOrNull() as? MappingNode
            ?: return ThresholdRead(
                emptyList(),
                unreadMessages = listOf("$fileName is not a configuration mapping; not read.")
            )
        // A mapping with no `rules` mapping gives no thresholds and no unread message.
        val rules = findValueNode(root, "rules") as? MappingNode
            ?: return ThresholdRead(emptyList())
        val found = mutableListOf<ConfiguredThreshold>()
        for (tuple in rules.value) {
            val ruleName = (tuple.keyNode as? ScalarNode)?.value ?: continue
            // Only these three rule names are read, so ESLint configuration never supplies
            // condition-parts.
            val thresholdKey = legacyKeyMap[ruleName] ?: continue
            // A value that is not an array, such as "max-depth": "off", contributes nothing.
            val items = (tuple.valueNode as? SequenceNode)?.value ?: continue
            val severity = items.firstOrNull() as? ScalarNode
            // Severity is compared as text, so both 0 and "0" disable the rule.
            if (severity?.value in disabledValues) continue
            // `max` wins over `maximum` when both are present. ["error", {"max": 4}] gives 4, and
            // ["warn", 3] gives 3.
            val option = when (val second = items.getOrNull(1)) {
                is ScalarNode -> second
                is MappingNode -> (findValueNode(second, "max") ?: findValueNode(second, "maximum")) as? ScalarNode
                else -> null
            } ?: continue
            // ESLint thresholds are positive; 0 / negative = disabled
            val number = option.value.toIntOrNull()?.takeIf { it > 0 } ?: continue
            // The reported line is where the number appears, which may differ from the rule name's
            // line.
            found += ConfiguredThreshold(thresholdKey, number, fileName, option.startMark.line + 1)
        }
        return ThresholdRead(found)
    }

    private fun findValueNode(node: MappingNode, key: String): Node? =
        node.value.firstOrNull { (it.keyNode as? ScalarNode)?.value == key }?.valueNode
}
