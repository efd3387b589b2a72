/*
 * Parses one source once and runs rules over every node that the parser did not make up. Each
 * match becomes 1-based start and end positions plus the captures it bound. Captures and positions
 * are computed against the parsed text, which for PHP may carry a prefix.
 */
package app.lint

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser

/** A source file parsed once with its language's grammar, in which rules find their matches. */
class CompiledPattern(val language: String, val source: String) {
    /** PHP code is read only after `<?php`; a snippet without it gets one on its first line, so line numbers stay. */
    private val prefix = if (language == "php" && !source.contains("<?php")) "<?php " else ""
    private val text = prefix + source
    private val root = SyntaxParser.parse(language, text).root

    /** A 1-based line and a 1-based column. */
    class Position(val line: Int, val column: Int)

    /**
     * Captured node indexes point into the parsed text. That is why Match is an inner class that
     * reads it.
     */
    inner class Match(val position: Position, val endPosition: Position, val captures: Map<String, SyntaxNode>, val texts: Map<String, List<SyntaxNode>>) {
        /** The text from the first to the last node of the run captured as [name]; "" for an empty run, null for no such capture. */
        fun textOf(name: String): String? =
            texts[name]?.let { nodes -> if (nodes.isEmpty()) "" else text.substring(nodes.first().startIndex, nodes.last().endIndex) }
    }

    /** Every node, parents before children, that [flags] match. */
    fun findAll(flags: PatternFlags): Sequence<Match> = (sequenceOf(root) + root.descendants())
        .filter { !it.isMissing }
        .mapNotNull { node ->
            flags.match(node, Bindings.EMPTY, text)?.let { found ->
                Match(position(node.startIndex, node.startLine), position(node.endIndex, node.endLine), found.singles, found.multis)
            }
        }

    fun convert(node: SyntaxNode): String = node.text(text)

    private fun position(index: Int, line: Int): Position {
        val column = index - text.lastIndexOf('\n', index - 1)
        return Position(line, if (line == 1) column - prefix.length else column)
    }
}
