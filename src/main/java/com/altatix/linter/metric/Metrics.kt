/*
 * Computes structural metrics for one source file by parsing it with SyntaxParser and walking the
 * resulting tree. StructureMetrics collects, per function, its line span, parameter count, deepest
 * nesting and the parts of each condition, plus a cohesion score per type for some languages.
 * findRepeatedBlocks then adds one file-level count of duplicated lines, built from leaf tokens
 * grouped by line. Results come back as Measure values in that order, with the repeated-block
 * measure always last.
 */
package com.altatix.linter.metric

import com.altatix.linter.metric.Metric.CLASS_COHESION
import com.altatix.linter.metric.Metric.CONDITION_PARTS
import com.altatix.linter.metric.Metric.FUNCTION_LINES
import com.altatix.linter.metric.Metric.NESTING_DEPTH
import com.altatix.linter.metric.Metric.PARAMETERS
import com.altatix.linter.metric.Metric.REPEATED_BLOCK_LINES
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

object Metrics {
    /**
     * One reported value; `line` is where it applies, and `groups` is set only by the cohesion
     * measure, listing the member names of each connected group.
     */
    data class Measure(
        val metric: Metric,
        val value: Int,
        val line: Int,
        val subject: String,
        val groups: List<List<String>>? = null,
    )

    /**
     * Structure measures come first, followed by exactly one REPEATED_BLOCK_LINES measure.
     */
    fun analyze(language: Language, source: String, duplicationBlock: Int = 6): List<Measure> {
        val tree = SyntaxParser.parse(language.id, source)
        return StructureMetrics(language, tree).collectMeasures() +
            findRepeatedBlocks(tree, duplicationBlock)
    }

    // Counts the code lines that belong to a run of `blockLines` consecutive lines occurring more than once.
    private fun findRepeatedBlocks(tree: SyntaxTree, blockLines: Int): List<Measure> {
        // Sorted by line, so the windows below follow source order; each line maps to the trimmed
        // texts of the leaf tokens starting on it.
        val textsByLine = sortedMapOf<Int, MutableList<String>>()
        tree.root.descendants().filter { it.children.isEmpty() && !it.isMissing }.forEach { node ->
            val text = tree.text(node).trim()
            if (text.isNotEmpty()) textsByLine.getOrPut(node.startLine) { mutableListOf() }.add(text)
        }
        // Lines with no letter or digit, such as a lone `}`, are dropped. Each kept line becomes
        // its tokens joined by single spaces, so spacing differences between tokens do not hide a
        // match.
        val lines = textsByLine
            .filterValues { texts -> texts.any { text -> text.any(Char::isLetterOrDigit) } }
            .map { (line, texts) -> line to texts.joinToString(" ") }
        // With fewer kept lines than blockLines, the range is empty and nothing is repeated. For
        // example, 8 lines with blocks of 6 give windows starting at 0, 1 and 2.
        val windows = (0..lines.size - blockLines).map { start ->
            lines.subList(start, start + blockLines).map { (_, text) -> text }
        }
        val counts = windows.groupingBy { it }.eachCount()
        // A set, so overlapping repeated windows count each line once; sorting puts the earliest
        // line first for the reported position.
        val repeated = buildSet {
            windows.forEachIndexed { index, window ->
                if (counts.getValue(window) > 1) addAll((index until index + blockLines).map { lines[it].first })
            }
        }.sorted()
        // When nothing repeats, the count is 0 and the line falls back to 1.
        return listOf(Measure(REPEATED_BLOCK_LINES, repeated.size, repeated.firstOrNull() ?: 1, "file"))
    }

    /**
     * Function node kinds shared across grammars, checked in addition to the language's own
     * function kinds.
     */
    private val functionKinds = setOf("arrow_function", "function_expression", "function", "anonymous_function")

    private val constructorKinds = setOf("secondary_constructor", "constructor_declaration", "compact_constructor_declaration")

    // If kinds; also used to recognise the links of an `else if` chain.
    private val branchKinds = setOf("if_expression", "if_statement")

    /**
     * Each of these kinds adds one nesting level, except an `if` that is a link of an else-if
     * chain.
     */
    private val decisionKinds = branchKinds + setOf(
        "when_expression", "switch_statement", "switch_expression",
        "match_statement", "match_expression",
        "for_statement", "for_in_statement", "enhanced_for_statement",
        "while_statement", "do_statement", "do_while_statement",
        "try_expression", "try_statement", "with_statement",
    )

    /**
     * Nodes whose condition is split into logical parts for CONDITION_PARTS.
     */
    private val conditionKinds = branchKinds + setOf("while_statement", "do_statement", "do_while_statement", "elif_clause")

    private val bodyKinds = setOf("control_structure_body", "statements", "block", "statement_block")

    private val logicalOperators = setOf("&&", "||", "and", "or")

    /**
     * Tried in this order when a function has no `parameters` field.
     */
    private val parameterListKinds = arrayOf("function_value_parameters", "formal_parameters", "parameters")

    /**
     * Receiver names that are excluded from parameter counts and that mark `self.x` style field
     * access.
     */
    private val instanceNames = setOf("self", "cls")
    /**
     * Parent kinds that give an anonymous function expression its name, for example the variable
     * it is assigned to.
     */
    private val fieldKinds = setOf("variable_declarator", "assignment", "pair", "public_field_definition")

    // Class cohesion is only measured for these languages.
    private val selfParameterLanguages = setOf(Language.KOTLIN, Language.TYPESCRIPT, Language.TSX, Language.JAVASCRIPT, Language.PYTHON)

    private class StructureMetrics(private val language: Language, private val syntaxTree: SyntaxTree) {
        // Every function in document order, including nested ones, computed once and shared by all
        // measures.
        private val functions = syntaxTree.root.descendants().filter(::isFunction).toList()

        fun collectMeasures(): List<Measure> = buildList {
            functions.forEach { node ->
                add(Measure(FUNCTION_LINES, node.endLine - node.startLine + 1, node.startLine, nameOf(node)))
            }
            // Primary constructors report their named children as parameters, placed at the
            // enclosing declaration's line and name.
            val parameterMeasures = functions.map { node ->
                Measure(PARAMETERS, countParameters(node), node.startLine, nameOf(node))
            } + syntaxTree.root.descendants().filter { it.type == "primary_constructor" }.map { node ->
                Measure(PARAMETERS, node.children.count { it.isNamed && !it.isMissing }, node.parent?.startLine ?: node.startLine, node.parent?.let(::nameOf) ?: "constructor")
            }
            // Sorting by line interleaves constructor measures with function measures.
            addAll(parameterMeasures.sortedBy { it.line })

            // Fresh state per function; collectNesting stops at nested functions, so each one is
            // measured only by its own pass.
            functions.forEach { node ->
                val state = NestingState()
                collectNesting(node, 0, state)
                // A function with no decision nodes reports depth 0 at its own start line.
                add(Measure(NESTING_DEPTH, state.depth, if (state.depth > 0) state.depthLine else node.startLine, nameOf(node)))
                state.conditionParts.forEach { (line, terms) ->
                    add(Measure(CONDITION_PARTS, terms, line, nameOf(node)))
                }
            }
            if (language in selfParameterLanguages) {
                syntaxTree.root.descendants().filter(::isType).forEach { type ->
                    measureCohesion(type)?.let(::add)
                }
            }
        }

        // Depth-first walk that does not enter nested functions or types. The strict `>` keeps the
        // first node reaching the maximum depth as the reported line.
        private fun collectNesting(node: SyntaxNode, depth: Int, state: NestingState) {
            for (child in node.children) {
                if (isFunction(child) || isType(child)) continue
                // An else-if link stays at its chain's depth. In `if a {} else if b { if c {} }`,
                // the inner `if c` is at depth 2, not 3.
                val childDepth = if (child.type in decisionKinds && !isElseIf(child)) depth + 1 else depth
                if (childDepth > state.depth) {
                    state.depth = childDepth
                    state.depthLine = child.startLine
                }
                // Conditions are recorded for else-if links too, one entry per condition node.
                if (child.type in conditionKinds) findCondition(child)?.let { condition ->
                    state.conditionParts += condition.startLine to countLogicalOperators(condition)
                }
                collectNesting(child, childDepth, state)
            }
        }

        private fun isFunction(node: SyntaxNode): Boolean =
            node.isNamed && (node.type in language.functions || node.type in functionKinds)

        private fun isType(node: SyntaxNode): Boolean = node.isNamed && node.type in language.types

        // True only for an `if` that continues an else chain.
        private fun isElseIf(node: SyntaxNode): Boolean = when {
            node.type !in branchKinds -> false
            // Shapes differ per language, but every shape puts the `if` inside an else clause —
            // directly, or under the clause's unbraced body.
            node.parent?.type == "else_clause" -> true
            node.fieldName == "alternative" && node.parent?.type in branchKinds -> true
            // Only an `if` that is the whole unbraced else body is a link. Any other named sibling
            // makes it a nested `if`.
            // Kotlin's grammar names no fields, so the else body is the one right after `else`.
            node.parent?.type == "control_structure_body" && node.parent?.let { body -> body.parent?.children?.let { it.getOrNull(it.indexOf(body) - 1) } }?.type == "else" ->
                node.parent?.children?.count { it.isNamed && !it.isMissing } == 1
            else -> false
        }

        // Without a `condition` field, takes the first real named child that is not a body.
        private fun findCondition(node: SyntaxNode): SyntaxNode? = node.field("condition")
            ?: node.children.firstOrNull { it.isNamed && !it.isMissing && it.type !in bodyKinds }

        // Counts unnamed leaf operator tokens anywhere under the condition: `a && b || c` gives 1
        // + 2 = 3.
        private fun countLogicalOperators(node: SyntaxNode): Int =
            1 + node.descendants().count { !it.isNamed && it.children.isEmpty() && syntaxTree.text(it) in logicalOperators }

        // With no parameter list, a single `parameter` field counts as 1 and its absence as 0.
        private fun countParameters(node: SyntaxNode): Int {
            val parameterList = node.field("parameters")
                ?: node.firstChild(*parameterListKinds)
                ?: return if (node.field("parameter") != null) 1 else 0
            val children = parameterList.children.filter { it.isNamed && !it.isMissing }
            val first = children.firstOrNull()
            // Only a bare `self`/`cls` is free — outside a class there is no implicit receiver to
            // exclude, and an annotated `self: Foo` is a real parameter.
            val implicitReceiver = language.instanceFirstParameter &&
                first?.type == "identifier" &&
                syntaxTree.text(first) in instanceNames &&
                findOwner(node) != null
            // In Python, `def f(self, a)` inside a class gives 2 - 1 = 1.
            return children.size - if (implicitReceiver) 1 else 0
        }

        // Function expressions take the name of the declarator, assignment or pair holding them.
        // Other nodes use their name field or first identifier child.
        private fun nameOf(node: SyntaxNode): String {
            val named = if (node.type in functionKinds) {
                node.parent?.takeIf { it.type in fieldKinds }?.let { it.field("name") ?: it.field("left") }
            } else {
                node.field("name") ?: node.firstChild("simple_identifier", "type_identifier", "identifier")
            }
            // Unnamed nodes get a positional label instead.
            return named?.let(syntaxTree::text) ?: "function at line ${node.startLine}"
        }

        // The nearest enclosing type, unless a function encloses the node first.
        private fun findOwner(node: SyntaxNode): SyntaxNode? =
            node.ancestors()
                .firstOrNull { isType(it) || isFunction(it) }
                ?.takeIf(::isType)

        // Returns null when the type has no non-constructor methods. Otherwise, the measure's
        // value is the number of member groups that share no fields and make no calls between
        // them.
        private fun measureCohesion(type: SyntaxNode): Measure? {
            // Only functions whose nearest owner is this type, not functions nested in other
            // functions, with constructors excluded by name or by node kind.
            val members = functions.filter { findOwner(it) === type && nameOf(it) !in language.constructors && it.type !in constructorKinds }
            if (members.isEmpty()) return null
            val methodNames = members.map(::nameOf).toSet()
            // Fields are declared ones plus names reached through `this.` or `self.` in any owned
            // function, constructors included. Method names are removed so calls are not mistaken
            // for fields.
            val fieldNames = (
                type.descendants()
                    .filter { findOwner(it) === type || it.parent === type }
                    .mapNotNull { node ->
                        when (node.type) {
                            "property_declaration" -> node.firstChild("variable_declaration")?.firstChild("simple_identifier")
                            "public_field_definition", "field_definition" -> node.field("name") ?: node.field("property")
                            // A class parameter with a binding kind (`val`/`var`) is a field.
                            "class_parameter" -> node.takeIf { it.firstChild("binding_pattern_kind") != null }?.firstChild("simple_identifier")
                            else -> null
                        }?.let(syntaxTree::text)
                    } +
                    functions.filter { findOwner(it) === type }
                        .flatMap(::fieldAccesses)
                        .filter { (_, isExplicit) -> isExplicit }
                        .map { (name, _) -> name }
                ).toSet() - methodNames

            // Bare identifiers are kept too, so using a field name without a receiver still links
            // a member to that field.
            val fieldAccessByMember = members.associateWith { node -> fieldAccesses(node).map { it.first } }
            // Union-find over members: sharing a field or calling one another joins two members.
            val parent = IntArray(members.size) { it }
            // Recursive find with path compression.
            fun find(index: Int): Int = if (parent[index] == index) index else find(parent[index]).also { parent[index] = it }
            // The first member to touch each field becomes the anchor; later members touching it
            // are joined to that anchor.
            val firstMemberByField = mutableMapOf<String, Int>()
            fieldAccessByMember.forEach { (node, fields) ->
                val index = members.indexOf(node)
                fields.filter { it in fieldNames }.forEach { field ->
                    firstMemberByField.putIfAbsent(field, index)?.let { parent[find(it)] = find(index) }
                }
                // A bare identifier matching another method's name counts as a call. With
                // duplicate method names, the first such member is joined.
                fields.filter { it in methodNames && it != nameOf(node) }.forEach { method ->
                    parent[find(members.indexOfFirst { nameOf(it) == method })] = find(index)
                }
            }
            // If A and B share field x while C only uses y, this gives 2 groups: [A, B] and [C].
            val groups = members.indices.groupBy(::find).values.map { indices -> indices.map { nameOf(members[it]) } }
            return Measure(CLASS_COHESION, groups.size, type.startLine, nameOf(type), groups)
        }

        // Each pair holds a name and whether it was reached through an explicit receiver (`this.`
        // or `self.`/`cls.`) rather than as a bare identifier.
        private fun fieldAccesses(node: SyntaxNode): Set<Pair<String, Boolean>> =
            node.descendants().mapNotNull { child ->
                val target = child.field("object")
                when {
                    child.type == "simple_identifier" -> syntaxTree.text(child) to false
                    child.type == "member_expression" && target?.type == "this" -> child.field("property")?.let { syntaxTree.text(it) to true }
                    child.type == "attribute" && target != null && syntaxTree.text(target) in instanceNames -> child.field("attribute")?.let { syntaxTree.text(it) to true }
                    else -> null
                }
            }.toSet()

        // Mutable accumulator for one function's walk: the maximum depth, its line, and the (line,
        // parts) condition entries.
        private class NestingState {
            var depth = 0
            var depthLine = 0
            val conditionParts = mutableListOf<Pair<Int, Int>>()
        }
    }
}
