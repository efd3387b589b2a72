package app.lint

import com.altatix.sourceparser.SyntaxNode

/** TODO(pattern engine) */
abstract class PatternFlags {
    fun not(): PatternFlags = TODO()
    fun withConstraints(constraints: Map<String, PatternFlags>): PatternFlags = TODO()

    companion object {
        fun kind(kind: String): PatternFlags = TODO()
        fun all(vararg rules: PatternFlags): PatternFlags = TODO()
        fun any(vararg rules: PatternFlags): PatternFlags = TODO()
        fun matching(test: (node: SyntaxNode, source: String) -> Boolean): PatternFlags = TODO()
        fun inside(rule: PatternFlags): PatternFlags = TODO()
        fun has(rule: PatternFlags): PatternFlags = TODO()
        fun precedes(rule: PatternFlags): PatternFlags = TODO()
        fun follows(rule: PatternFlags): PatternFlags = TODO()
    }
}
