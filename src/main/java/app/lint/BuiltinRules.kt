/*
 * Builds one YAML rule source per metric and language from classpath resources, failing if any
 * file is absent, and passes the name-to-text map to RuleLoader once, on first access of all.
 */
package app.lint

import com.altatix.linter.metric.Metric
import com.altatix.linter.rule.LoadedRules

internal object BuiltinRules {
    private val languages = listOf("kotlin", "typescript", "tsx", "javascript", "python")

    val all: LoadedRules by lazy { load() }

    private fun load(): LoadedRules {
        val sources = Metric.entries.flatMap { metric ->
            languages.map { language ->
                val id = if (language == "kotlin") metric.id else "${metric.id}-$language"
                val path = "/lint/builtin/$id.yaml"
                val rule = BuiltinRules::class.java.getResource(path)
                    ?: error("lint/builtin/$id.yaml is missing.")
                "builtin/$id.yaml" to rule.readText()
            }
        }.toMap()
        return RuleLoader.buildRules(sources)
    }
}
