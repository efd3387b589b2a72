/*
 * Builds rules over syntax nodes as composable matchers that pass one Bindings value along. Each
 * match returns the bindings extended with new captures, or null on failure. Relations search
 * ancestors, descendants or siblings and keep the captures of the first candidate that matches.
 */
package app.lint

import com.altatix.sourceparser.SyntaxNode

/** The captures of one match so far: `$X` names to one node, `$$$X` names to a run of sibling nodes. */
internal class Bindings(
    val singles: Map<String, SyntaxNode> = emptyMap(),
    val multis: Map<String, List<SyntaxNode>> = emptyMap(),
) {
    companion object {
        /**
         * New captures always build a new Bindings and never change an existing one, so this
         * single empty value can start every match.
         */
        val EMPTY = Bindings()
    }
}

/** A rule over syntax nodes: what a node must be, and what must lie around it. Captures flow through one [Bindings]. */
abstract class PatternFlags {
    /** The bindings after [node] matches, or null when it does not; [source] is the text the node's indexes point into. */
    internal abstract fun match(node: SyntaxNode, bindings: Bindings, source: String): Bindings?

    fun not(): PatternFlags = of { node, bindings, source -> if (match(node, bindings, source) == null) bindings else null }

    /** Each named single capture must also match its rule. */
    fun withConstraints(constraints: Map<String, PatternFlags>): PatternFlags = of { node, bindings, source ->
        match(node, bindings, source)?.takeIf { found ->
            constraints.all { (name, rule) ->
                val captured = found.singles[name]
                // A constraint on a name the match did not capture passes. A captured node is
                // checked alone with empty bindings, so its rule neither sees nor adds the outer
                // captures.
                captured == null || rule.match(captured, Bindings.EMPTY, source) != null
            }
        }
    }

    companion object {
        private fun of(test: (SyntaxNode, Bindings, String) -> Bindings?): PatternFlags = object : PatternFlags() {
            override fun match(node: SyntaxNode, bindings: Bindings, source: String): Bindings? = test(node, bindings, source)
        }

        /**
         * The search stops at the first candidate that matches. For has with two matching
         * descendants, the captures of the first one in traversal order are kept.
         */
        private fun firstOf(candidates: Sequence<SyntaxNode>, rule: PatternFlags, bindings: Bindings, source: String): Bindings? =
            candidates.firstNotNullOfOrNull { rule.match(it, bindings, source) }

        fun kind(kind: String): PatternFlags = of { node, bindings, _ -> bindings.takeIf { node.type == kind } }

        /**
         * all starts from the incoming bindings and passes each rule's result to the next, so
         * later rules see earlier captures. The first null makes the whole result null.
         */
        fun all(vararg rules: PatternFlags): PatternFlags = of { node, bindings, source ->
            rules.fold(bindings as Bindings?) { found, rule -> found?.let { rule.match(node, it, source) } }
        }

        /**
         * any returns the result of the first rule that matches, so captures come only from that
         * rule.
         */
        fun any(vararg rules: PatternFlags): PatternFlags = of { node, bindings, source ->
            rules.firstNotNullOfOrNull { it.match(node, bindings, source) }
        }

        fun matching(test: (node: SyntaxNode, source: String) -> Boolean): PatternFlags =
            of { node, bindings, source -> bindings.takeIf { test(node, source) } }

        /** Some ancestor matches [rule]. */
        fun inside(rule: PatternFlags): PatternFlags = of { node, bindings, source -> firstOf(node.ancestors(), rule, bindings, source) }

        /** Some descendant matches [rule]. */
        fun has(rule: PatternFlags): PatternFlags = of { node, bindings, source -> firstOf(node.descendants(), rule, bindings, source) }

        /** Some later sibling matches [rule]. */
        fun precedes(rule: PatternFlags): PatternFlags = of { node, bindings, source -> firstOf(node.nextSiblings(), rule, bindings, source) }

        /** Some earlier sibling matches [rule]. */
        fun follows(rule: PatternFlags): PatternFlags = of { node, bindings, source -> firstOf(node.previousSiblings(), rule, bindings, source) }
    }
}
