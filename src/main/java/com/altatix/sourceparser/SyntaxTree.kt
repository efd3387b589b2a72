package com.altatix.sourceparser

/** A parsed source file: its text and the root of its syntax tree. */
class SyntaxTree(val source: String, val root: SyntaxNode) {
    /** The source text [node] covers. */
    fun text(node: SyntaxNode): String = node.text(source)
}
