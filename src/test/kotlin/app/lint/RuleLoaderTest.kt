/*
 * Loads rule YAML from the project's rule folder, checks what RuleLoader keeps, rejects or turns
 * off, then lints with what it keeps. The second test commits one rule version with JGit, leaves
 * another on disk and a third among the walked files. It shows which of these loadFromProject
 * reads for each kind of input.
 */
package app.lint

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.eclipse.jgit.api.Git

class RuleLoaderTest {
    private val dir = createTempDirectory()

    @AfterTest
    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    fun cleanUp() = dir.deleteRecursively()

    /**
     * Every § in the text is written as $, so the rule files can hold $F and $$$ARGS.
     */
    private fun write(name: String, yaml: String): Path = dir.resolve(RuleLoader.ruleDirectoryOf("")).createDirectories()
        .resolve(name).also { it.writeText(yaml.trimIndent().replace('§', '$')) }

    private fun textRule(message: String) = "id: r1\nmessage: $message\nregex: TODO\nexamples: {flag: [TODO], pass: [done]}"

    @Test
    fun `a folder loads its rules, broken files and off ids, and they lint as a new user expects`() {
        write("a-todo.yaml", "id: no-todo\nseverity: warning\nmessage: Resolve the TODO\nregex: TODO\nexamples: {flag: ['// TODO'], pass: ['// done']}")
        write("b-todo.yaml", "id: no-todo\nmessage: again\nregex: FIXME\nexamples: {flag: [FIXME], pass: [x]}")
        write("bad.yaml", "id: [unclosed")
        write("off.yaml", "id: old-rule\nseverity: off\nmessage: gone")
        write("k.yaml", """
            id: no-process-builder
            message: Use the process module, not ProcessBuilder(§ARGS)
            language: kotlin
            files: {exclude: ["proc/**"]}
            tests: false
            rule: {pattern: ProcessBuilder(§§§ARGS)}
            examples: {flag: ['val p = ProcessBuilder("git").start()'], pass: ['val r = run(listOf("git"))']}
            """)
        write("p.yaml", """
            id: no-open-in-loop
            severity: error
            message: open(§F) inside a loop
            language: python
            rule: {pattern: open(§F), inside: {kind: for_statement}}
            examples: {flag: ["for x in y:\n    open(x)"], pass: ["open(x)"]}
            """)
        write("m.yaml", """
            id: few-params
            message: Too many parameters
            metric: parameters
            max: 3
            language: java
            examples: {flag: ['class A { void f(int a, int b, int c, int d) {} }'], pass: ['class A { void f(int a) {} }']}
            """)
        val loaded = RuleLoader.loadFromDirectory(dir)
        // The expected order follows the file names a, k, m and p, while b and bad are broken and
        // off is turned off.
        assertEquals(listOf("no-todo", "no-process-builder", "few-params", "no-open-in-loop"), loaded.rules.map { it.id })
        // warning and a missing severity both become concern, and error becomes blocker.
        assertEquals(listOf("concern", "concern", "concern", "blocker"), loaded.rules.map { it.severity })
        assertEquals(listOf("b-todo.yaml" to "no-todo", "bad.yaml" to null), loaded.broken.map { it.file.substringAfterLast('/') to it.id })
        assertEquals(listOf("old-rule"), loaded.off)
        assertEquals(64, loaded.stamp.length)

        val runner = RuleRunner(loaded.rules)
        fun lint(path: String, code: String) =
            runner.lint(path, code).findings.map { "${it.line}-${it.endLine} ${it.rule.id}: ${it.message}" }
        val kotlin = "fun main() {\n    // TODO later\n    val p = ProcessBuilder(\"git\",\n        \"status\").start()\n}"
        assertEquals(
            listOf("2-2 no-todo: Resolve the TODO", "3-4 no-process-builder: Use the process module, not ProcessBuilder(\"git\", \"status\")"),
            lint("src/Main.kt", kotlin),
        )
        assertEquals(listOf("2-2 no-todo: Resolve the TODO"), lint("proc/Run.kt", kotlin))
        assertEquals(listOf("2-2 no-todo: Resolve the TODO"), lint("src/test/kotlin/MainTest.kt", kotlin))
        assertEquals(listOf("2-2 no-open-in-loop: open(p) inside a loop"), lint("app/io.py", "for p in paths:\n    open(p)\nopen(q)\n"))
        // f has 4 parameters, over the max of 3, and g with 1 is fine.
        assertEquals(listOf("2-2 few-params: Too many parameters"), lint("A.java", "class A {\n  void f(int a, int b, int c, int d) {}\n  void g(int a) {}\n}"))
    }

    @Test
    fun `a project's rules come inline, from disk, or at a commit or ref with the walked files laid over a ref`() {
        val path = RuleLoader.ruleDirectoryOf("") + "/r.yaml"
        write("r.yaml", textRule("v1"))
        Git.init().setDirectory(dir.toFile()).call().use { git ->
            git.add().addFilepattern(".").call()
            git.commit().setMessage("rules").setAuthor("a", "a@b.c").setCommitter("a", "a@b.c").setSign(false).call()
        }
        write("r.yaml", textRule("v2"))
        val walked = listOf(ProjectFile(path, textRule("v3").lines(), emptyList()))
        fun messages(input: AnalysisInput) = RuleLoader.loadFromProject(input).rules.map { it.message }
        // A commit reads the committed v1 and ignores both the walked v3 and v2 on disk.
        assertEquals(listOf("v1"), messages(AnalysisInput(projectDir = dir, commit = "HEAD", files = walked)))
        // With a ref, the walked file at the rule path replaces what the ref holds.
        assertEquals(listOf("v3"), messages(AnalysisInput(projectDir = dir, ref = "HEAD", files = walked)))
        assertEquals(listOf("v2"), messages(AnalysisInput(projectDir = dir)))
        // A commit that cannot be resolved gives no rules rather than an error.
        assertEquals(listOf(), messages(AnalysisInput(projectDir = dir, commit = "no-such-ref")))
        // Inline sources need no project folder, and only the source under the rule folder counts,
        // so v5 at src/r.yaml is ignored.
        assertEquals(listOf("v4"), messages(AnalysisInput(null, inlineSources = mapOf(path to textRule("v4"), "src/r.yaml" to textRule("v5")))))
    }
}
