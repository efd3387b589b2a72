/*
 * A tree node that links to its parent, built by SyntaxParser, with queries that walk down, up and
 * sideways. Text is cut from the source string by char index, so the caller must pass back the
 * same source that was parsed.
 */
package com.altatix.sourceparser

/**
 * One node of a syntax tree: its kind, whether the grammar names it, where it lies (1-based lines,
 * indexes into the source string) and the field of its parent it hangs on.
 */
class SyntaxNode internal constructor(
    val type: String,
    val isNamed: Boolean,
    val isMissing: Boolean,
    val isExtra: Boolean,
    val fieldName: String?,
    val parent: SyntaxNode?,
    val startIndex: Int,
    val endIndex: Int,
    val startLine: Int,
    val endLine: Int,
) {
    /**
     * The parser sets this once, after the children are built, because each child must first be
     * created with this node as its parent.
     */
    var children: List<SyntaxNode> = emptyList()
        internal set

    /** A node the parser could not read. */
    val isError: Boolean get() = type == "ERROR"

    /**
     * startIndex and endIndex are char indexes that have already been mapped from tree-sitter's
     * byte offsets.
     */
    fun text(source: String): String = source.substring(startIndex, endIndex)

    /** The first child on the field [name]. */
    fun field(name: String): SyntaxNode? = children.firstOrNull { it.fieldName == name }

    /** The first child of one of the [types]. */
    fun firstChild(vararg types: String): SyntaxNode? = children.firstOrNull { it.type in types }

    /** Every node below this one, in source order, parents before their children. */
    fun descendants(): Sequence<SyntaxNode> = children.asSequence().flatMap { sequenceOf(it) + it.descendants() }

    /** The parent, its parent, and so on up to the root. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    /** The siblings after this node, nearest first. */
    fun nextSiblings(): Sequence<SyntaxNode> = siblings().let { it.drop(it.indexOfFirst { node -> node === this } + 1).asSequence() }

    /** The siblings before this node, nearest first. */
    fun previousSiblings(): Sequence<SyntaxNode> = siblings().let { it.take(maxOf(0, it.indexOfFirst { node -> node === this })).asReversed().asSequence() }

    /**
     * A root has no parent, so both sibling sequences are empty for it.
     */
    private fun siblings(): List<SyntaxNode> = parent?.children ?: emptyList()

    override fun toString(): String = "$type [$startLine-$endLine]"
}
