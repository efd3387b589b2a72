/*
 * Turns a rule's JSON tree into a PatternFlags by recursion. parseRule checks an object's keys,
 * builds one matcher per key and joins them. Relations and lists call parseRule again with a
 * longer path, so every error names where it happened, such as rule.any[1].inside.
 * applyConstraints then wraps the finished rule so that single captures must also match their own
 * rules. Every rejection is a RuleException.
 */
package app.lint

import com.altatix.astgrep.Strictness
import java.util.Locale
import tools.jackson.databind.JsonNode

/** Reads a code check's `rule` and `constraints` (ast-grep's rule format) into [PatternFlags]. */
internal object CodeRuleParser {

    /**
     * These keys say what the node itself is, and every rule object needs at least one of them.
     */
    private val ruleKeys = setOf("pattern", "kind", "regex", "all", "any")

    /**
     * This is a list so that relations are added to the joined all in this fixed order.
     */
    private val relationKeys = listOf("inside", "has", "precedes", "follows")

    private val unsupportedKeys = setOf("matches", "nthChild", "range")

    fun parseRule(language: String, node: JsonNode, path: String = "rule"): PatternFlags {
        if (!node.isObject) throw RuleException("$path must be a rule object (pattern, kind, regex, inside, has, all, any, not)")
        val keys = node.propertyNames().toList()
        // Unsupported keys are checked before unknown ones, so they get the "not supported yet"
        // message rather than "unknown key".
        keys.firstOrNull { it in unsupportedKeys }?.let {
            throw RuleException("$path uses `$it`, which this linter does not support yet")
        }
        // Outside a relation, parseRule accepts stopBy and field, but nothing in it reads them.
        keys.firstOrNull { it !in ruleKeys && it !in relationKeys && it != "not" && it != "stopBy" && it != "field" }?.let {
            throw RuleException("$path has an unknown key `$it`")
        }
        // A relation or not on its own is rejected. At least one key must say what the node itself
        // matches.
        if (keys.none { it in ruleKeys }) {
            throw RuleException("$path needs one of pattern, kind, regex, all or any to say what it matches")
        }
        // Atoms are built in a fixed order (pattern, kind, regex, relations, all, any, not),
        // whatever the order in the JSON. all applies them in that order, so captures bound by
        // pattern are already present when a relation or not runs.
        val atoms = buildList {
            node.get("pattern")?.let { add(parsePattern(language, it, "$path.pattern")) }
            node.get("kind")?.let { add(PatternFlags.kind(requireText(it, "$path.kind"))) }
            node.get("regex")?.let { add(compileRegex(requireText(it, "$path.regex"), "$path.regex")) }
            relationKeys.forEach { key ->
                node.get(key)?.let { add(parseRelation(language, key, it, "$path.$key")) }
            }
            node.get("all")?.let { add(PatternFlags.all(*parseRuleList(language, it, "$path.all").toTypedArray())) }
            node.get("any")?.let { add(PatternFlags.any(*parseRuleList(language, it, "$path.any").toTypedArray())) }
            // not returns the incoming bindings when the inner rule fails, so captures made inside
            // a not never reach the outer match.
            node.get("not")?.let { add(parseRule(language, it, "$path.not").not()) }
        }
        // A lone atom is returned unwrapped. Several keys on one object are joined with all, so
        // each must match; for example pattern plus inside becomes all(pattern, inside).
        return atoms.singleOrNull() ?: PatternFlags.all(*atoms.toTypedArray())
    }

    fun applyConstraints(language: String, subject: PatternFlags, constraints: JsonNode?): PatternFlags {
        // Constraints that are absent or JSON null return the subject unchanged.
        if (constraints == null || constraints.isNull) return subject
        if (!constraints.isObject) throw RuleException("constraints must map a capture's name to a rule")
        // Each constraint is a full rule in the same language, so it may use pattern, kind or
        // regex. It is later checked against the captured node alone, starting from empty
        // bindings.
        val specs = constraints.properties().associate { (name, rule) ->
            name to parseRule(language, rule, "constraints.$name")
        }
        // An empty constraints object leaves the subject unchanged.
        return if (specs.isEmpty()) subject else subject.withConstraints(specs)
    }

    private fun parsePattern(language: String, node: JsonNode, path: String): PatternFlags {
        return try {
            // A plain string is a pattern with SMART strictness and no selector.
            if (node.isString) {
                CodePattern.create(language, node.asString())
            } else if (node.isObject) {
                val context = node.get("context")?.let { requireText(it, "$path.context") }
                    ?: throw RuleException("$path needs a `context`")
                val strictness = node.get("strictness")?.let { candidate ->
                    val name = requireText(candidate, "$path.strictness")
                    // Strictness names are matched ignoring case, and a missing strictness
                    // defaults to SMART.
                    Strictness.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
                        ?: throw RuleException(
                            "$path.strictness must be one of ${Strictness.entries.joinToString(", ") { it.name.lowercase(Locale.ROOT) }}"
                        )
                }
                    ?: Strictness.SMART
                // With a selector, the pattern becomes the first node of that type in the parsed
                // context, not the whole snippet.
                val selector = node.get("selector")?.let { requireText(it, "$path.selector") }
                CodePattern.create(language, context, strictness, selector)
            } else {
                throw RuleException("$path must be code, or an object with `context`")
            }
        } catch (error: IllegalArgumentException) {
            // A pattern this language cannot parse surfaces here as IllegalArgumentException and
            // is reported under the rule's path.
            throw RuleException("$path is not one piece of code this language's grammar reads: ${error.message}")
        }
    }

    private fun compileRegex(expression: String, path: String): PatternFlags {
        // runCatching turns any compile failure into a RuleException under the rule's path.
        val regex = runCatching { Regex(expression) }
            .getOrElse { throw RuleException("$path is not a valid regular expression") }
        // The regex is compiled once per rule and reused for every node. containsMatchIn is
        // unanchored, so a match anywhere in the node's text counts.
        return PatternFlags.matching { node, source -> regex.containsMatchIn(BudgetedText(node.text(source))) }
    }

    private fun parseRelation(language: String, relation: String, node: JsonNode, path: String): PatternFlags {
        val stopBy = node.get("stopBy")
        // stopBy may be left out or be the string end. Any other value is refused, including a
        // value that is not a string.
        if (stopBy != null && (!stopBy.isString || stopBy.asString() != "end")) {
            throw RuleException("$path.stopBy: only `end` is supported (a relation looks at every ancestor, descendant or sibling)")
        }
        if (node.get("field") != null) {
            throw RuleException("$path uses `field`, which this linter does not support yet")
        }
        // stopBy and field pass parseRule's key check, so they are validated here before the same
        // object is parsed as the inner rule.
        val inner = parseRule(language, node, path)
        // Anything other than inside, has or precedes becomes follows. The only caller passes just
        // the four relationKeys.
        return when (relation) {
            "inside" -> PatternFlags.inside(inner)
            "has" -> PatternFlags.has(inner)
            "precedes" -> PatternFlags.precedes(inner)
            else -> PatternFlags.follows(inner)
        }
    }

    private fun parseRuleList(language: String, node: JsonNode, path: String): List<PatternFlags> {
        // Empty lists are rejected, so all and any always have at least one child.
        if (!node.isArray || node.isEmpty) throw RuleException("$path must be a list of rules")
        // Each child gets its index in the path, for example rule.all[2].
        return node.values().mapIndexed { index, child -> parseRule(language, child, "$path[$index]") }
    }

    /**
     * Non-strings and blank strings are refused alike, for example kind: 3 or kind: " ".
     */
    private fun requireText(node: JsonNode, path: String): String =
        if (node.isString && !node.asString().isNullOrBlank()) node.asString() else throw RuleException("$path must be text")
}
