package app.lint

import com.altatix.sourceparser.SyntaxNode

/** TODO(pattern engine) */
class CompiledPattern(val language: String, val source: String) {
    class Position(val line: Int, val column: Int)
    class Match(val position: Position, val endPosition: Position, val captures: Map<String, SyntaxNode>, val texts: Map<String, List<SyntaxNode>>) {
        fun textOf(name: String): String? = TODO()
    }
    fun findAll(flags: PatternFlags): Sequence<Match> = TODO()
    fun convert(node: SyntaxNode): String = TODO()
}
