/*
 * Loads tree-sitter grammars by reflection, parses a string with one, and copies the native tree
 * into SyntaxNode objects with char indexes in place of byte offsets. The load outcome of each
 * grammar, success or failure, is cached per id. As a result, a failing grammar is never retried,
 * and isAvailable and parse always agree. Each parse call creates a new TSParser.
 */
package com.altatix.sourceparser

import java.util.concurrent.ConcurrentHashMap
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser

/** Parses source text with the tree-sitter grammar of a language, named by its id (`kotlin`, `cpp`, ...). */
object SyntaxParser {
    private val grammarClasses = mapOf(
        "java" to "TreeSitterJava",
        "kotlin" to "TreeSitterKotlin",
        "swift" to "TreeSitterSwift",
        "python" to "TreeSitterPython",
        "go" to "TreeSitterGo",
        "rust" to "TreeSitterRust",
        "c" to "TreeSitterC",
        "cpp" to "TreeSitterCpp",
        "typescript" to "TreeSitterTypescript",
        "tsx" to "TreeSitterTsx",
        "javascript" to "TreeSitterJavascript",
        "php" to "TreeSitterPhp",
        "ruby" to "TreeSitterRuby",
    )

    /** The ids of every language this parser knows a grammar for. */
    val languageIds: Set<String> get() = grammarClasses.keys

    private val grammars = ConcurrentHashMap<String, Result<TSLanguage>>()

    /** Whether the grammar of [languageId] loads on this machine. */
    fun isAvailable(languageId: String): Boolean = grammarOf(languageId).isSuccess

    /** Parses [source]; throws IllegalArgumentException for an unknown language, IllegalStateException for a grammar that does not load. */
    fun parse(languageId: String, source: String): SyntaxTree {
        // getOrElse rethrows the cached exception itself, so repeated calls for a bad id throw the
        // same instance.
        val grammar = grammarOf(languageId).getOrElse { throw it }
        val parser = TSParser()
        parser.setLanguage(grammar)
        // Node offsets are UTF-8 byte positions, so the byte form is kept only to build the offset
        // table.
        val bytes = source.toByteArray(Charsets.UTF_8)
        val tree = parser.parseString(null, source)
        val offsets = CharOffsets(source, bytes)
        return SyntaxTree(source, convert(tree.rootNode, null, null, offsets))
    }

    /**
     * On a ConcurrentHashMap, getOrPut may run the loader twice for one id under contention, but
     * only one result is kept.
     */
    private fun grammarOf(languageId: String): Result<TSLanguage> = grammars.getOrPut(languageId) {
        runCatching {
            // This throw happens inside runCatching, so an unknown id becomes a cached
            // IllegalArgumentException instead of escaping here.
            val name = grammarClasses[languageId] ?: throw IllegalArgumentException("`$languageId` is not a known language")
            try {
                // Any Throwable, such as a missing class or a failing constructor, is wrapped as
                // IllegalStateException.
                Class.forName("org.treesitter.$name").getConstructor().newInstance() as TSLanguage
            } catch (e: Throwable) {
                throw IllegalStateException("the $languageId grammar does not load: ${e.message}", e)
            }
        }
    }

    /**
     * The conversion is recursive and depth-first, with one call per node. Tree-sitter rows are
     * 0-based, so 1 is added to give SyntaxNode's 1-based lines.
     */
    private fun convert(node: TSNode, parent: SyntaxNode?, fieldName: String?, offsets: CharOffsets): SyntaxNode {
        val result = SyntaxNode(
            type = node.type,
            isNamed = node.isNamed,
            isMissing = node.isMissing,
            isExtra = node.isExtra,
            fieldName = fieldName,
            parent = parent,
            startIndex = offsets.charAt(node.startByte),
            endIndex = offsets.charAt(node.endByte),
            startLine = node.startPoint.row + 1,
            endLine = node.endPoint.row + 1,
        )
        val children = ArrayList<SyntaxNode>(node.childCount)
        for (index in 0 until node.childCount) {
            // The field name comes from the parent by child index and is null where the child
            // hangs on no field.
            children += convert(node.getChild(index), result, node.getFieldNameForChild(index), offsets)
        }
        result.children = children
        return result
    }

    /** Maps UTF-8 byte offsets, which tree-sitter reports, to indexes into the Java string. */
    private class CharOffsets(source: String, bytes: ByteArray) {
        /**
         * The byte and char counts are equal only for all-ASCII text, where offsets map one to
         * one, so no table is built.
         */
        private val table: IntArray? = if (bytes.size == source.length) null else IntArray(bytes.size + 1).also { table ->
            var byte = 0
            var index = 0
            while (index < source.length) {
                val codePoint = source.codePointAt(index)
                // For example, "é" is one char and two bytes, so bytes 0 and 1 both map to its
                // index. An emoji is two chars and four bytes, and all four bytes map to its first
                // char.
                val width = String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8).size
                repeat(width) { table[byte + it] = index }
                byte += width
                index += Character.charCount(codePoint)
            }
            // The extra slot maps the end offset, one past the last byte, to source.length, so a
            // node ending at the end of the text gets a valid substring end.
            table[bytes.size] = source.length
        }

        /**
         * Offsets outside the table are clamped to its ends. With no table, the byte offset is
         * used as the index.
         */
        fun charAt(byte: Int): Int = table?.get(byte.coerceIn(0, table.size - 1)) ?: byte
    }
}
