/*
 * Covers LintRuleParser from prompt to saved rule. It checks the prompt built for a model, and how
 * a model's reply becomes a rule or null. It checks the conversions between file endings and
 * globs. It also checks that a rule written by applyRule loads back equal through RuleLoader and
 * LintRuleService.
 */
package app.lint

import com.altatix.linter.RuleScope
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.ExperimentalPathApi
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalPathApi::class)
class LintRuleParserTest {
    /**
     * Each instance gets its own temporary folder, removed after every test by cleanUp.
     */
    private val folder = createTempDirectory("rules-")

    @AfterTest
    fun cleanUp() = folder.deleteRecursively()

    /**
     * The reply wraps the JSON in a fence with prose around it. The id has capitals, a space, an
     * underscore and a "!", and the endings mix case and dots.
     */
    private val reply = """
        Here is the rule you asked for:
        ```json
        {"id": "No Print_Ln!", "title": "No println", "severity": "concern",
         "pattern": "\\bprintln\\(", "message": "Use the logger {not println}.",
         "extensions": [".KT", "kts"], "tests": false,
         "match": ["println(\"x\")"], "pass": ["logger.info(\"x\")"]}
        ```
        It flags direct prints.
    """.trimIndent()

    @Test
    fun `the prompt names the repository, the sentence, endings by count and the example lines`() {
        // The sentence is trimmed, and the endings are listed by count, largest first, whatever
        // their map order.
        val prompt = LintRuleParser.buildUserPrompt(
            "shop", "  no println in app code ", mapOf(".md" to 3, ".kt" to 40), listOf("println(1)"), listOf("log(1)"),
        )
        assertEquals(
            "Repository: shop\n\nThe rule, in the owner's words: no println in app code\n" +
                "Files here, by how many: .kt (40), .md (3)\nIt must flag:\n  println(1)\nIt must leave alone:\n  log(1)\n",
            prompt,
        )
    }

    @Test
    fun `a fenced reply becomes a text rule that flags its match lines and passes its pass lines`() {
        val rule = assertNotNull(LintRuleParser.parseRule(reply, " no println ", listOf("println(y)"), listOf("println(\"x\")")))
        // The id is lowercased, the space and underscore become hyphens, and the "!" is dropped:
        // "No Print_Ln!" gives "no-print-ln".
        assertEquals("no-print-ln", rule.id)
        assertEquals("no println", rule.sentence)
        // ".KT" and "kts" both become lowercase globs, and the JSON `false` for tests carries into
        // the scope.
        assertEquals(RuleScope(include = listOf("*.kt", "*.kts"), tests = false), rule.scope)
        // The caller's examples come first; a line given as both is kept on each side as given.
        assertEquals(listOf("println(y)", "println(\"x\")"), rule.examples.flag)
        assertEquals(listOf("println(\"x\")", "logger.info(\"x\")"), rule.examples.pass)
        assertTrue(rule.check.findHitsIn("println(\"x\")").isNotEmpty())
        assertTrue(rule.check.findHitsIn("logger.info(\"x\")").isEmpty())
        // `tests = false` keeps the rule off a path under src/test, and the globs keep it off a
        // .py file.
        assertTrue(rule.appliesTo("src/App.kt") && !rule.appliesTo("src/test/AppTest.kt") && !rule.appliesTo("a.py"))
    }

    @Test
    fun `replies without JSON, without a pattern or with a broken pattern give no rule`() {
        assertNull(LintRuleParser.parseRule("I cannot write that rule.", "s", emptyList(), emptyList()))
        // An empty pattern, an unclosed group and a JSON array each give null, just as a reply
        // with no JSON does.
        assertNull(LintRuleParser.parseRule("""{"id": "x", "pattern": ""}""", "s", emptyList(), emptyList()))
        assertNull(LintRuleParser.parseRule("""{"id": "x", "pattern": "(unclosed"}""", "s", emptyList(), emptyList()))
        assertNull(LintRuleParser.parseRule("""["pattern"]""", "s", emptyList(), emptyList()))
        // Only a JSON boolean sets the test scope, and a bare object with words around it is read.
        val rule = assertNotNull(LintRuleParser.parseRule("""Sure: {"id": "a", "pattern": "x{2}", "tests": "true"} done""", "s", emptyList(), emptyList()))
        assertNull(rule.scope.tests)
        // The pattern is kept as written, so "x{2}" stays a regex quantifier.
        assertEquals("x{2}", (rule.check as RegexCheck).regex.pattern)
    }

    @Test
    fun `endings and globs map both ways`() {
        // Blank entries and repeats are dropped, and a missing dot is added.
        assertEquals(listOf("*.kt", "*.py"), LintRuleParser.toFileGlobs(listOf("kt", ".py", " ", ".kt")))
        // Only plain "*.ext" globs give an ending; a glob with a folder, "*.*" and a bare name
        // give none.
        assertEquals(listOf(".kt"), LintRuleParser.extensionsFromGlobs(listOf("*.kt", "src/*.py", "*.*", "Makefile")))
    }

    @Test
    fun `applyRule saves the rule where the loader and the service read it back`() = runBlocking {
        val rule = assertNotNull(LintRuleParser.parseRule(reply, "no println", emptyList(), emptyList()))
        val fixer = RuleFixer(CodeEditor(folder))
        assertEquals(RuleWriter.configPath(rule.id), fixer.applyRule(folder, rule))
        assertTrue(Files.isRegularFile(folder.resolve(RuleWriter.configPath(rule.id))))

        val loaded = RuleLoader.loadFromDirectory(folder)
        assertEquals(emptyList(), loaded.broken)
        val back = loaded.rules.single()
        // Two Regex objects are not equal by pattern, so the loaded check is copied in for the
        // whole-rule comparison, and the patterns are compared on the next line.
        assertEquals(rule.copy(file = RuleWriter.configPath(rule.id), check = back.check), back)
        assertEquals(rule.check.let { (it as RegexCheck).regex.pattern }, (back.check as RegexCheck).regex.pattern)

        val service = LintRuleService({ folder }, { emptyList() }, fixer)
        assertEquals(listOf(rule.id), service.loadRules().rules.map { it.id })
        service.close()
    }
}
