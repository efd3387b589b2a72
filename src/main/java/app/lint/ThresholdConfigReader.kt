package app.lint

import com.altatix.linter.threshold.ConfiguredThreshold
import com.altatix.linter.threshold.ThresholdRead
import java.io.StringReader
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode

/**
 * Reads detekt YAML content into the configured thresholds we honor. Pure given the
 * content (the caller reads the file): no IO.
 *
 * A threshold is honored only when its rule's `active` is not `false`.
 */
object ThresholdConfigReader {
    /** rule id, options key, threshold key. */
    private val thresholdSpecs = listOf(
        Triple("LongMethod", "threshold", "function-lines"),
        Triple("NestedBlockDepth", "threshold", "nesting-depth"),
        Triple("ComplexCondition", "threshold", "condition-parts"),
        Triple("LongParameterList", "functionThreshold", "parameters")
    )

    /**
     * Extracts threshold values from detekt YAML [content], attributing each to [fileName]
     * and to the 1-based line where its value appears. A YAML file that is not a mapping
     * (unparsable, empty, or a bare scalar) is reported, not silently read as "no config".
     */
    fun parse(fileName: String, content: String): ThresholdRead {
        // A parse error becomes null here. An empty document or a scalar root gets the same unread
        // message.
        val root = runCatching {
            Yaml(LoaderOptions()).compose(StringReader(content))
        }.getOrNull() as? MappingNode
            ?: return ThresholdRead(
                emptyList(),
                listOf("$fileName is not a YAML mapping; not read.")
            )
        val found = mutableListOf<ConfiguredThreshold>()
        for (tuple in root.value) {
            // Every top-level section is searched. A rule configured in two sections yields two
            // thresholds.
            val section = tuple.valueNode as? MappingNode ?: continue
            for ((ruleId, optionKey, thresholdKey) in thresholdSpecs) {
                val rule = findValueNode(section, ruleId) as? MappingNode ?: continue
                val active = findValueNode(rule, "active") as? ScalarNode
                // Only the literal scalar "false" disables the rule. If `active` is missing or
                // holds another value, the threshold is kept.
                if (active?.value == "false") continue
                val valueNode = findValueNode(rule, optionKey) as? ScalarNode ?: continue
                // A non-integer value, such as "60.5", is dropped without any message.
                val value = valueNode.value.toIntOrNull() ?: continue
                found += ConfiguredThreshold(thresholdKey, value, fileName, valueNode.startMark.line + 1)
            }
        }
        return ThresholdRead(found)
    }

    /**
     * Keys that are not scalars never match.
     */
    private fun findValueNode(node: MappingNode, key: String): Node? =
        node.value.firstOrNull { (it.keyNode as? ScalarNode)?.value == key }?.valueNode
}
