/*
 * Lists the languages the metric code measures, each with its file endings and the tree-sitter
 * node kinds that count as functions, types and constructors. Every id here is also a grammar id
 * in SyntaxParser. detect returns the first entry whose extension set holds the file's lowercased
 * ending, and fromId looks a language up by id; both return null when nothing matches.
 */
package com.altatix.sourceparser

/**
 * The languages measured by the metric code, with the node kinds of their grammars that declare a
 * function or a type, the names their constructors have, and whether a method's first parameter
 * is the instance (`self`).
 */
enum class Language(
    val id: String,
    val extensions: Set<String>,
    val functions: Set<String>,
    val types: Set<String>,
    val constructors: Set<String> = emptySet(),
    val instanceFirstParameter: Boolean = false,
) {
    KOTLIN(
        "kotlin", setOf("kt", "kts"),
        functions = setOf("function_declaration", "secondary_constructor", "anonymous_function", "lambda_literal"),
        types = setOf("class_declaration", "object_declaration", "companion_object"),
    ),
    JAVA(
        "java", setOf("java"),
        functions = setOf("method_declaration", "constructor_declaration", "compact_constructor_declaration", "lambda_expression"),
        types = setOf("class_declaration", "interface_declaration", "enum_declaration", "record_declaration"),
    ),
    PYTHON(
        "python", setOf("py", "pyi"),
        functions = setOf("function_definition", "lambda"),
        types = setOf("class_definition"),
        constructors = setOf("__init__", "__new__"),
        instanceFirstParameter = true,
    ),
    TYPESCRIPT(
        "typescript", setOf("ts", "mts", "cts"),
        functions = setOf("function_declaration", "generator_function_declaration", "method_definition", "generator_function"),
        types = setOf("class_declaration", "abstract_class_declaration", "class"),
        constructors = setOf("constructor"),
    ),
    /**
     * TSX has its own id, so it is parsed with the tsx grammar, but it shares TYPESCRIPT's
     * function and type kinds. Enum entries are built in declaration order, so TYPESCRIPT must
     * stay above TSX for these reads to work.
     */
    TSX(
        "tsx", setOf("tsx"),
        functions = TYPESCRIPT.functions,
        types = TYPESCRIPT.types,
        constructors = setOf("constructor"),
    ),
    JAVASCRIPT(
        "javascript", setOf("js", "jsx", "mjs", "cjs"),
        functions = setOf("function_declaration", "generator_function_declaration", "method_definition", "generator_function"),
        types = setOf("class_declaration", "class"),
        constructors = setOf("constructor"),
    ),
    ;

    companion object {
        fun fromId(id: String): Language? = entries.firstOrNull { it.id == id }

        /** The language of a file from its ending; [content] is asked for only where the ending alone does not tell. */
        fun detect(path: String, content: () -> String): Language? {
            // Only the last path segment is used, so a dot in a folder name is ignored:
            // src/v1.2/Makefile yields "" and no language, while App.KTS yields kts.
            val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            return entries.firstOrNull { extension in it.extensions }
        }
    }
}
