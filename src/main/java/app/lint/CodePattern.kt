package app.lint

import com.altatix.astgrep.Strictness
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser

/**
 * A code pattern parsed with a language's grammar. `$X` matches one named node, `$$$X` a run of sibling
 * nodes (none included); names starting with `_` capture nothing, and a name used twice must match the same text.
 */
class CodePattern private constructor(
    private val root: SyntaxNode,
    private val patternText: String,
    private val variables: Map<SyntaxNode, Variable>,
    private val strictness: Strictness,
) : PatternFlags() {

    /** A metavariable of the pattern; [multi] for `$$$`. */
    private class Variable(val name: String, val multi: Boolean) {
        val captures: Boolean get() = !name.startsWith("_")
    }

    override fun match(node: SyntaxNode, bindings: Bindings, source: String): Bindings? = matchNode(root, node, bindings, source)

    private fun matchNode(pattern: SyntaxNode, target: SyntaxNode, bindings: Bindings, source: String): Bindings? {
        variables[pattern]?.let { variable -> return if (target.isNamed) bind(variable, listOf(target), bindings, source) else null }
        if (pattern.type != target.type) return null
        val children = pattern.children.filter(::kept)
        if (children.isEmpty()) {
            return bindings.takeIf { strictness == Strictness.SIGNATURE || pattern.text(patternText) == target.text(source) }
        }
        return matchSequence(children, 0, target.children.filter(::kept), 0, bindings, source)
    }

    /** Matches [patterns] from [p] on against [targets] from [t], trying every length for a `$$$` run. */
    private fun matchSequence(
        patterns: List<SyntaxNode>, p: Int, targets: List<SyntaxNode>, t: Int, bindings: Bindings, source: String,
    ): Bindings? {
        if (p == patterns.size) return bindings.takeIf { (t until targets.size).all { skippable(targets[it]) } }
        val variable = variables[patterns[p]]
        if (variable != null && variable.multi) {
            for (end in t..targets.size) {
                val bound = bind(variable, targets.subList(t, end), bindings, source) ?: continue
                matchSequence(patterns, p + 1, targets, end, bound, source)?.let { return it }
            }
            return null
        }
        if (t == targets.size) return null
        matchNode(patterns[p], targets[t], bindings, source)
            ?.let { matchSequence(patterns, p + 1, targets, t + 1, it, source) }
            ?.let { return it }
        return if (skippable(targets[t])) matchSequence(patterns, p, targets, t + 1, bindings, source) else null
    }

    private fun bind(variable: Variable, nodes: List<SyntaxNode>, bindings: Bindings, source: String): Bindings? {
        if (!variable.captures) return bindings
        if (variable.multi) {
            val earlier = bindings.multis[variable.name]
                ?: return Bindings(bindings.singles, bindings.multis + (variable.name to nodes))
            return bindings.takeIf { runText(earlier, source) == runText(nodes, source) }
        }
        val earlier = bindings.singles[variable.name]
            ?: return Bindings(bindings.singles + (variable.name to nodes.single()), bindings.multis)
        return bindings.takeIf { earlier.text(source) == nodes.single().text(source) }
    }

    private fun runText(nodes: List<SyntaxNode>, source: String): String =
        if (nodes.isEmpty()) "" else source.substring(nodes.first().startIndex, nodes.last().endIndex)

    /** Whether a child takes part in matching at this strictness; made-up (MISSING) nodes never do. */
    private fun kept(node: SyntaxNode): Boolean = !node.isMissing && when (strictness) {
        Strictness.CST, Strictness.SMART -> true
        Strictness.AST -> node.isNamed
        Strictness.RELAXED, Strictness.SIGNATURE -> node.isNamed && !isComment(node)
    }

    /** A code node the pattern may pass over: SMART skips unnamed ones. */
    private fun skippable(node: SyntaxNode): Boolean = strictness == Strictness.SMART && !node.isNamed

    companion object {
        private val metavariable = Regex("""\$\$\$([A-Z_][A-Z0-9_]*)?|\$([A-Z_][A-Z0-9_]*)""")

        /** Wrappers unwrapped down to the pattern's single meaningful node. */
        private val wrappers = setOf("expression_statement")

        fun create(language: String, pattern: String): PatternFlags = create(language, pattern, Strictness.SMART, null)

        fun create(language: String, context: String, strictness: Strictness, selector: String?): PatternFlags {
            val placeholders = mutableMapOf<String, Variable>()
            val sigil = if (language == "php") "$" else ""
            val replaced = metavariable.replace(context) { found ->
                val multi = found.value.startsWith("$$$")
                val name = found.groupValues[1].ifEmpty { found.groupValues[2] }.ifEmpty { "_" }
                val placeholder = sigil + (if (multi) "zmvm_" else "zmvs_") + name
                placeholders[placeholder] = Variable(name, multi)
                placeholder
            }
            val code = replaced.trim().let { if (language == "php" && !it.contains("<?php")) "<?php $it" else it }
            // Go reads a call alone as a type conversion, and no statement at all outside a function: a bare
            // pattern is read in a function body first.
            val wraps = if (language == "go" && selector == null) listOf("func _() {\n" to "\n}", "" to "") else listOf("" to "")
            for ((index, wrap) in wraps.withIndex()) {
                val text = wrap.first + code + wrap.second
                val tree = try {
                    SyntaxParser.parse(language, text)
                } catch (failure: IllegalStateException) {
                    throw IllegalArgumentException(failure.message)
                }
                val all = sequenceOf(tree.root) + tree.root.descendants()
                val top = all.firstOrNull { it.startIndex == wrap.first.length && it.endIndex == wrap.first.length + code.length }
                val error = all.firstOrNull { it.isError }
                if ((error != null || top == null) && index < wraps.lastIndex) continue
                if (error != null) throw IllegalArgumentException("the grammar cannot read `${error.text(text).trim().take(40)}`")
                val root = if (selector == null) {
                    unwrap(top ?: tree.root, text, placeholders.keys)
                } else {
                    all.firstOrNull { it.type == selector } ?: throw IllegalArgumentException("the context has no `$selector` node")
                }
                return of(root, text, placeholders, strictness)
            }
            throw IllegalStateException("unreachable")
        }

        private fun of(root: SyntaxNode, text: String, placeholders: Map<String, Variable>, strictness: Strictness): CodePattern {
            val variables = HashMap<SyntaxNode, Variable>()
            fun collect(node: SyntaxNode) {
                val variable = placeholders[node.text(text)]
                if (variable != null && !node.isMissing) variables[node] = variable else node.children.forEach(::collect)
            }
            collect(root)
            return CodePattern(root, text, variables, strictness)
        }

        /** Steps from the file node down through wrappers that hold one meaningful node. */
        private fun unwrap(top: SyntaxNode, text: String, placeholders: Set<String>): SyntaxNode {
            var node = top
            while (node === top || node.type in wrappers) {
                if (node.text(text) in placeholders) break
                node = node.children.filter { it.isNamed && !it.isMissing && !isComment(it) && it.type != "php_tag" }
                    .singleOrNull() ?: break
            }
            return node
        }

        private fun isComment(node: SyntaxNode): Boolean = node.type.contains("comment")
    }
}
