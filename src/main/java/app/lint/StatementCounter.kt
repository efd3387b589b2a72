package app.lint

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser

/**
 * Counts the statements in one piece of checked source, by walking its syntax tree and
 * counting the named, error-free nodes, comments left out, that count as statements for the language.
 */
object StatementCounter {

    private val declarationKinds = setOf("function_definition", "class_definition")
    private val blockKinds = setOf("block", "module")

    fun countStatements(language: Language, source: String): Int {
        // Every qualifying descendant counts, so nested statements each add one, as well as their
        // enclosing statement.
        return SyntaxParser.parse(language.id, source).root.descendants()
            .filter { it.isNamed && !it.isError && !it.isExtra }
            .count { isStatement(language, it) }
    }

    private val bodyKinds = setOf("control_structure_body", "function_body")

    /** Kotlin node kinds that count as statements on their own. */
    private val topLevelKinds = setOf(
        "import_header",
        "property_declaration",
        "function_declaration",
        "class_declaration",
        "object_declaration",
        "secondary_constructor",
        "anonymous_initializer",
        "type_alias",
    )

    private fun isStatement(language: Language, node: SyntaxNode): Boolean = when (language) {
        // decorated_definition is excluded so a decorated function counts once, through its inner
        // function_definition. That definition counts whether or not its parent is a block.
        Language.PYTHON -> node.type.endsWith("_statement") ||
            node.type in declarationKinds ||
            (node.parent?.type in blockKinds && node.type != "decorated_definition")
        // Kotlin: a declaration, or a node held directly by a `statements` container or a body.
        Language.KOTLIN -> node.type in topLevelKinds || isInsideBody(node)
        else -> node.type.endsWith("_statement") || node.type.endsWith("_declaration")
    }

    /**
     * True when the node's parent is a `statements` container or a control-structure or
     * function body, and the node is neither a declaration nor a `statements` container itself.
     */
    private fun isInsideBody(node: SyntaxNode): Boolean {
        // The root has no parent and is never a statement.
        val parent = node.parent ?: return false
        // Declarations are already counted through [topLevelKinds]. A `statements` container only
        // groups its children, which count instead.
        if (node.type in topLevelKinds || node.type == "statements") return false
        return parent.type == "statements" || parent.type in bodyKinds
    }
}
