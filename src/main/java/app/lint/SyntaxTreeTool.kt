/*
 * Parses a short snippet with the grammar a code rule would use and returns its syntax tree to the
 * model as indented text. Input is checked in order before parsing: the language must be known,
 * the code present and at most 4000 characters, and each failure is a [ToolError] with a hint.
 * After the tree is printed, a count of ERROR and MISSING nodes decides whether advice on wrapping
 * the snippet in a context pattern is added. No state is kept between calls.
 */
package app.lint

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Shows the syntax tree of a snippet, as the code rules see it.
 */
internal class SyntaxTreeTool : AgentTool {

    override val name: String = "syntax_tree"

    override val title: String = "Reading the syntax tree"

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolReply {
        val language = JsonArgs.string(input, "language") ?: throw ToolError("Say which language the snippet is in.")
        // normalizeLanguage returns null for a name it does not accept, and the hint lists the
        // same thirteen grammars as the schema.
        val grammar = CodeRule.normalizeLanguage(language) ?: throw ToolError(
            "`$language` is not a language the linter reads.",
            "use one of java, kotlin, swift, python, go, rust, c, cpp, typescript, tsx, javascript, php, ruby.",
        )
        val code = input.get("code")?.takeIf { it.isString }?.asString().orEmpty()
        if (code.isBlank()) throw ToolError("Give the snippet to read.")
        // The length is counted in UTF-16 chars, so 4000 passes and 4001 is refused.
        if (code.length > 4_000) {
            throw ToolError(
                "The snippet is ${code.length} characters.",
                "give the construct and what surrounds it, under 4000 characters.",
            )
        }

        // Catching Throwable turns any failure of the parser, Errors included, into one message.
        val tree = try {
            SyntaxParser.parse(grammar, code)
        } catch (e: Throwable) {
            throw ToolError("The $language grammar could not read the snippet on this machine.")
        }
        val root = tree.root
        val errors = root.descendants().count { it.type == "ERROR" || it.isMissing }

        val out = StringBuilder()
        appendTree(out, tree, tree.root, 0)
        if (errors > 0) {
            out.append("\nThe snippet does not parse alone ($errors ERROR or MISSING nodes). Wrap the construct in what it needs (a function, a class) ")
            out.append("and, in a rule, use `pattern: { context: '<the wrapped code>', selector: <the construct's kind> }`.")
        }
        val lines = out.toString()
        val named = tree.root.descendants().count { it.isNamed }
        return ToolReply(content = lines, summary = "$language: $named nodes")
    }

    /** One node per line: the field it hangs on, its kind, and its text when it is a leaf. */
    private fun appendTree(out: StringBuilder, tree: SyntaxTree, node: SyntaxNode, depth: Int) {
        // Only named children are printed, so anonymous tokens such as punctuation are dropped. A
        // node whose children are all anonymous counts as a leaf and prints its whole text.
        val children = node.children.filter { it.isNamed }
        out.append("  ".repeat(depth))
        node.fieldName?.let { out.append(it).append(": ") }
        out.append(if (node.isMissing) "MISSING ${node.type}" else node.type)
        if (children.isEmpty()) {
            // Runs of whitespace, newlines included, collapse to one space, so a multi-line leaf
            // stays on its own line of output.
            val text = tree.text(node).replace(Regex("\\s+"), " ")
            out.append(" \"$text\"")
        }
        out.append('\n')
        children.forEach { appendTree(out, tree, it, depth + 1) }
    }

    override val schema = JsonObjectSchema.builder()
        .addStringProperty(
            "language",
            "The grammar: java, kotlin, swift, python, go, rust, c, cpp (also typescript, tsx, javascript, php, ruby).",
        )
        .addStringProperty("code", "The snippet, as the repository writes it.")
        .required("language", "code")
        .build()

    override val description =
        "The Tree-sitter syntax tree of a code snippet, as a code rule matches it: each node's kind, its field name, and a " +
            "leaf's text. Use it before writing a `kind`, an `inside`/`has` relation or a pattern for unfamiliar syntax, " +
            "and when a pattern does not match code it should. Give a short snippet: the construct and what surrounds it."
}
