/*
 * Turns one YAML rule file into a `RuleRead`: `Ready` with a built `LintRule`, `Off` for a
 * switched-off rule, or `Broken` with every problem found. `parse` reads the tree and checks the
 * top-level keys, the id, the message and the severity. It then reads the check and the file
 * scope, and only when nothing failed does it build the rule and, on request, hand it to
 * `RuleValidator`. The private helpers throw `RuleException` for a bad part, and `parse` catches
 * it and adds it to one shared problem list. That way a single broken file reports all its faults
 * at once.
 */
package app.lint

import com.altatix.linter.LintRule
import com.altatix.linter.RuleExamples
import com.altatix.linter.RuleScope
import com.altatix.linter.metric.Metric
import com.altatix.linter.rule.BrokenRule
import com.altatix.linter.rule.RuleRead
import com.altatix.sourceparser.Language
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Reads a YAML rule definition into a [LintRule]. A `rule` key is a code check, a `regex` key is a text check, a `metric` key is a metric check.
 */
object RuleParser {
    private val yamlReader = YAMLMapper.builder().build()
    /**
     * One leading letter or digit plus at most 79 more characters gives the 80-character limit;
     * `no-print.v2` matches, `_x` and `a b` do not.
     */
    private val idPattern = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{0,79}$")
    /**
     * Maps other severity words onto the linter's own; both `info` and `hint` become `nit`.
     */
    private val severityAliases = mapOf("error" to "blocker", "warning" to "concern", "info" to "nit", "hint" to "nit")
    private val knownKeys = setOf(
        "id", "title", "severity", "message", "note", "sentence", "check", "language",
        "files", "ignores", "tests", "rule", "constraints", "regex", "examples", "url",
        "metadata", "metric", "max",
    )
    /**
     * These keys get a "not supported yet" problem instead of "unknown key"; `fix` is tolerated
     * only beside `metric`.
     */
    private val unsupportedKeys = setOf("fix", "utils", "transform", "rewriters", "labels")

    /**
     * `id` names the file in every `Broken` result and becomes `LintRule.file`; `validate = false`
     * skips `RuleValidator` entirely.
     */
    fun parse(id: String, text: String, validate: Boolean = true): RuleRead {
        val node = try {
            yamlReader.readTree(text)
        } catch (_: Exception) {
            return brokenRule(id, null, "it is not valid YAML")
        }
        // An empty document or a top-level scalar or list ends here, before any other problem is
        // gathered.
        if (node == null || !node.isObject) {
            return brokenRule(id, null, "it must be a YAML mapping with an id, a message and a rule")
        }
        // A missing or non-string `id` leaves `ruleId` null, which is reported below and forces a
        // `Broken` result.
        val ruleId = node.get("id")?.takeIf { it.isString }?.asString()?.trim()
        val problems = mutableListOf<String>()
        for (key in node.propertyNames()) {
            when {
                key !in knownKeys && key in unsupportedKeys -> if (!(key == "fix" && node.has("metric"))) {
                    problems += "`$key` is not supported yet"
                }

                key !in knownKeys -> problems += "it has an unknown key `$key`"
            }
        }
        if (ruleId == null || !idPattern.matches(ruleId)) {
            problems += "its id must be letters, digits, '-', '_' or '.', at most 80"
        }
        // `message` and `note` are joined with a space, so either one alone is enough; `Avoid
        // print` plus `Use a logger` gives `Avoid print Use a logger`.
        val message = listOfNotNull(optionalText(node, "message"), optionalText(node, "note"))
            .joinToString(" ")
        if (message.isBlank()) problems += "it has no message"

        val severity = parseSeverity(node, problems)
        // An off rule with no problem so far returns before its check and scope are read, so
        // problems in those parts never surface.
        if (severity == "off" && ruleId != null && problems.isEmpty()) return RuleRead.Off(ruleId)

        // The check and the scope are both read even after earlier problems, so their faults join
        // the same list; only `RuleException` is caught here.
        val check = try {
            parseCheck(node)
        } catch (error: RuleException) {
            problems += error.message.orEmpty()
            null
        }
        val scope = try {
            parseScope(node)
        } catch (error: RuleException) {
            problems += error.message.orEmpty()
            null
        }

        // Any null at this point has already added a problem, and listing them here also lets the
        // compiler treat the values as non-null below.
        if (problems.isNotEmpty() || ruleId == null || check == null || scope == null || severity == null) {
            return brokenRule(id, ruleId, *problems.toTypedArray())
        }

        // Only a metric rule keeps its `fix`.
        val fix = optionalText(node, "fix")?.takeIf { node.has("metric") }
        val rule = LintRule(
            id = ruleId,
            title = optionalText(node, "title") ?: ruleId,
            severity = severity,
            message = message,
            check = check,
            scope = scope,
            examples = RuleExamples(
                flag = stringList(node["examples"]?.get("flag")),
                pass = stringList(node["examples"]?.get("pass")),
            ),
            sentence = optionalText(node, "sentence").orEmpty(),
            file = id,
            fix = fix,
        )
        // Validation runs only on a fully built rule, and its problems replace the ready rule with
        // a broken one.
        val validationProblems = if (validate) RuleValidator.validate(rule) else emptyList()
        return if (validationProblems.isEmpty()) RuleRead.Ready(rule) else brokenRule(id, ruleId, *validationProblems.toTypedArray())
    }

    private fun parseSeverity(node: JsonNode, problems: MutableList<String>): String? {
        // A missing, non-string or blank `severity` defaults to `concern`.
        val raw = optionalText(node, "severity") ?: return "concern"
        val lower = raw.lowercase()
        // The value is lowercased first, so `OFF` gives `off` and `Warning` reaches the alias
        // `concern`.
        if (lower == "off" || lower in LintRule.SEVERITIES) return lower
        val alias = severityAliases[lower]
        if (alias == null) problems += "its severity must be blocker, concern, question, nit or off"
        return alias
    }

    private fun parseCheck(node: JsonNode): Rule {
        val declared = optionalText(node, "check")?.lowercase()
        // An explicit `check` wins; otherwise the kind is inferred in the order metric, rule,
        // regex, so a file with both `rule` and `regex` becomes a code check.
        val kind = declared ?: when {
            node.has("metric") -> "metric"
            node.has("rule") -> "code"
            node.has("regex") -> "text"
            else -> null
        }
            ?: throw RuleException("it needs a `rule` (a code check), a `regex` (a text check) or a `metric` (a metric check)")
        return when (kind) {
            "metric" -> parseMetricCheck(node)
            "code" -> {
                val rawLanguage = optionalText(node, "language")
                    ?: throw RuleException("a code check needs a `language`")
                val language = CodeRule.normalizeLanguage(rawLanguage)
                    ?: throw RuleException("`$rawLanguage` is not a language this linter reads")
                val rule = node["rule"] ?: throw RuleException("a code check needs a `rule`")
                val constraints = node["constraints"]
                // The rule is parsed into a predicate first and the constraints, possibly null,
                // are layered on after; the raw `rule` and `constraints` nodes are kept alongside.
                val predicate = CodeRuleParser.parseRule(language, rule)
                CodeRule(language, CodeRuleParser.applyConstraints(language, predicate, constraints), rule, constraints)
            }

            "text" -> {
                val regex = optionalText(node, "regex") ?: throw RuleException("a text check needs a `regex`")
                val compiled = try {
                    // Any failure to compile the pattern becomes a rule problem instead of
                    // escaping `parse`.
                    Regex(regex)
                } catch (_: Throwable) {
                    throw RuleException("its regex is not a valid regular expression")
                }
                RegexCheck(compiled)
            }

            else -> throw RuleException("its check must be `code`, `text` or `metric`")
        }
    }

    private fun parseMetricCheck(node: JsonNode): MetricCheck {
        val metricValue = optionalText(node, "metric") ?: throw RuleException("a metric check needs a `metric`")
        val metric = Metric.findById(metricValue)
            ?: throw RuleException("`$metricValue` is not a metric (${Metric.entries.joinToString { it.id }})")
        // `max` must be a whole-number YAML integer of zero or more: `10` passes, while `"10"`,
        // `2.5` and `-1` are rejected.
        val max = node["max"]?.takeIf { it.isInt }?.asInt()?.takeIf { it >= 0 }
            ?: throw RuleException("a metric check needs a `max` that is a whole number")
        val rawLanguage = optionalText(node, "language")
            ?: throw RuleException("a metric check needs a `language`")
        // The language has to survive both normalizing and the lookup into `Language`; failing
        // either gives the same problem.
        val language = CodeRule.normalizeLanguage(rawLanguage)
            ?.let { Language.fromId(it) }
            ?: throw RuleException("`$rawLanguage` is not a language this linter reads")
        val examples = node["examples"]
        // A metric check needs at least one non-blank `flag` and one non-blank `pass` example.
        if (stringList(examples?.get("flag")).isEmpty() || stringList(examples?.get("pass")).isEmpty()) {
            throw RuleException("a metric check needs a `flag` and a `pass` example")
        }
        return MetricCheck(metric = metric, threshold = max, language = language)
    }

    private fun parseScope(node: JsonNode): RuleScope {
        // A `files` list fills only `include`, a mapping fills both lists, and a missing or null
        // `files` leaves both empty.
        var include = emptyList<String>()
        var exclude = emptyList<String>()
        val files = node["files"]
        if (files != null && !files.isNull) {
            when {
                files.isArray -> include = stringList(files)
                files.isObject -> {
                    include = stringList(files["include"])
                    exclude = stringList(files["exclude"])
                }

                else -> throw RuleException("`files` must be a list of paths, or `include` and `exclude` lists")
            }
        }
        // Null means `tests` was not set, as distinct from an explicit false.
        var tests: Boolean? = null
        val testsNode = node["tests"]
        if (testsNode != null && !testsNode.isNull) {
            if (!testsNode.isBoolean) throw RuleException("`tests` must be true, false or left out")
            tests = testsNode.booleanValue()
        }
        // `ignores` is appended after any `files.exclude` entries: exclude `gen/` plus ignores
        // `build/` gives `[gen/, build/]`.
        return RuleScope(include = include, exclude = exclude + stringList(node["ignores"]), tests = tests)
    }

    /**
     * Missing, non-string and blank values all come back as null, so `message: 42` counts as no
     * message.
     */
    private fun optionalText(node: JsonNode, field: String): String? {
        val value = node[field]
        if (value == null || !value.isString) return null
        val text = value.asString().trim()
        return text.ifEmpty { null }
    }

    private fun stringList(node: JsonNode?): List<String> {
        if (node == null || node.isNull) return emptyList()
        // A lone non-blank string becomes a one-item list as written. Inside a list, non-strings
        // and blank entries are dropped.
        if (!node.isArray) return if (node.isString && node.asString().isNotBlank()) listOf(node.asString()) else emptyList()
        // List entries are kept untrimmed, unlike the values from `optionalText`.
        return node.values().mapNotNull { value ->
            value.takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() }
        }
    }

    private fun brokenRule(id: String, ruleId: String? = null, vararg problem: String): RuleRead {
        return RuleRead.Broken(BrokenRule(id, ruleId, problem.toList()))
    }
}
