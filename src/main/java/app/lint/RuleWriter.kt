/*
 * Writes a text rule back out as YAML in the layout `RuleParser` reads, and gives each rule's file
 * path from its id. `write` keeps key order fixed and leaves out empty or unset parts.
 */
package app.lint

import com.altatix.linter.LintRule
import tools.jackson.dataformat.yaml.YAMLMapper
import tools.jackson.dataformat.yaml.YAMLWriteFeature

object RuleWriter {
    /**
     * The output has no leading `---` and quotes only where YAML needs them.
     */
    private val yamlWriter = YAMLMapper.builder()
        .disable(YAMLWriteFeature.WRITE_DOC_START_MARKER)
        .enable(YAMLWriteFeature.MINIMIZE_QUOTES)
        .build()

    /**
     * The YAML for a text rule, written from its parts. Any other rule is rejected.
     */
    fun write(rule: LintRule): String {
        val check = rule.check as? RegexCheck
            ?: throw IllegalArgumentException("Only a text rule is written from its parts")
        // A linked map keeps insertion order, so the keys always come out as id, title, severity
        // and message first.
        val document = linkedMapOf<String, Any>(
            "id" to rule.id,
            "title" to rule.title,
            "severity" to rule.severity,
            "message" to rule.message,
        )
        if (rule.sentence.isNotBlank()) document["sentence"] = rule.sentence
        document["check"] = "text"
        document["regex"] = check.regex.pattern
        // The scope is always written in mapping form, so ignores that were merged into `exclude`
        // while parsing come back under `exclude`.
        if (rule.scope.include.isNotEmpty() || rule.scope.exclude.isNotEmpty()) {
            document["files"] = buildMap<String, Any> {
                if (rule.scope.include.isNotEmpty()) put("include", rule.scope.include)
                if (rule.scope.exclude.isNotEmpty()) put("exclude", rule.scope.exclude)
            }
        }
        // A null `tests` is left out, which reads back as null again.
        rule.scope.tests?.let { document["tests"] = it }
        if (rule.examples.flag.isNotEmpty() || rule.examples.pass.isNotEmpty()) {
            // Once either list is non-empty, both are written, even if one of them is empty.
            document["examples"] = linkedMapOf("flag" to rule.examples.flag, "pass" to rule.examples.pass)
        }
        return yamlWriter.writeValueAsString(document)
    }

    /** The relative path of one rule's file. */
    fun configPath(id: String) = ".wtfcode/lint/$id.yaml"
}
