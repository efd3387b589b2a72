/*
 * Drives the text-rule analyzer over rule files written into a temporary project, checking its
 * findings, notes and stamp. Each rule sits where RuleWriter.configPath puts it for its id.
 */
package app.lint

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createParentDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

@OptIn(ExperimentalPathApi::class)
class LinterAnalyzerTest {
    private fun rule(id: String, regex: String) =
        "id: $id\ntitle: No TODO\nmessage: Resolve it\nregex: $regex\nexamples:\n  flag: ['// TODO x']\n  pass: ['// done']\n"

    @Test
    fun `keeps a rule's finding only on a changed line, once per rule, file and line`() {
        val dir = createTempDirectory()
        try {
            fun put(id: String, text: String) = dir.resolve(RuleWriter.configPath(id)).createParentDirectories().writeText(text)
            put("no-todo", rule("no-todo", "TODO"))
            // Another rule under the same title is still its own rule.
            put("todo-word", rule("todo-word", "TO+DO"))
            // Lacks a regex and examples, so it must give exactly one not-run note while the other
            // two rules still run.
            put("broken", "id: broken\nmessage: m\n")
            val file = ProjectFile("src/a.kt", listOf("// TODO one", "val x = 1", "// TODO two"), listOf(2, 3))
            // The same file is listed twice, yet each finding must still appear only once.
            val input = AnalysisInput(projectDir = dir, files = listOf(file, file))
            val analyzer = LinterAnalyzer()

            val result = analyzer.analyze(input) { false }

            assertEquals(
                listOf("no-todo src/a.kt:3 Resolve it", "todo-word src/a.kt:3 Resolve it"),
                result.findings.map { "${it.ruleId} ${it.file}:${it.line} ${it.message}" },
            )
            assertEquals(1, result.notes!!.count { it.startsWith("Rule file ${RuleWriter.configPath("broken")} is not run: ") })
            val stamp = analyzer.stampFor(input)
            put("no-todo", rule("no-todo", "FIXME|TODO"))
            assertNotEquals(stamp, analyzer.stampFor(input))
            assertEquals(emptyList(), analyzer.findingsFor(input.copy(files = listOf(file.copy(changedLines = listOf(2))))) { false })
        } finally {
            dir.deleteRecursively()
        }
    }
}
