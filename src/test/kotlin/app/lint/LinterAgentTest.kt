/*
 * Drives LinterAgent's four tools through `agent.tools.call` with JSON argument strings, over a
 * LintRuleService whose file list is fixed. Main.kt holds one Thread.sleep call, and Util.kt holds
 * only the line the draft's pass example uses. Each test checks the reply's content and summary,
 * plus its next-step instruction or card. Each test also checks the ToolError that a bad call
 * raises.
 */
package app.lint

import com.altatix.client.linter.LintRuleTrial
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.json.JsonMapper

class LinterAgentTest {
    private val root = createTempDirectory("lint-agent")
    /**
     * The listed files stay these two, whatever else is written under root.
     */
    private val service = LintRuleService({ root }, { listOf("src/Main.kt", "src/Util.kt") }, RuleFixer(CodeEditor(root)))
    private val agent = LinterAgent(service, extraTools = emptyList())
    /**
     * A card's widget id is derived from this context.
     */
    private val context = ToolContext("conversation", "call-1")

    init {
        write("src/Main.kt", "fun main() {\n    Thread.sleep(100)\n}\n")
        write("src/Util.kt", "val sleepy = 1\n")
    }

    @AfterTest
    fun cleanup() {
        service.close()
        root.toFile().deleteRecursively()
    }

    private fun write(path: String, text: String) =
        root.resolve(path).also { it.parent.createDirectories() }.writeText(text)

    private fun json(vararg fields: Pair<String, Any>): String = JsonMapper.builder().build().writeValueAsString(mapOf(*fields))

    private fun call(name: String, arguments: String): ToolReply = runBlocking { agent.tools.call(name, arguments, context) }

    /**
     * Returns the ToolError the call must raise, so its message and hint can be checked.
     */
    private fun refusal(name: String, arguments: String): ToolError = assertFailsWith<ToolError> { call(name, arguments) }

    @Test
    fun `lint_rules lists rules, broken files and switched-off ids, one line each`() {
        assertEquals(listOf("lint_rules", "syntax_tree", "try_rule", "show_lint_rule"), agent.tools.tools.map { it.name })
        assertEquals("The folder has no rules yet.\n", call("lint_rules", "{}").content)
        write(RuleWriter.configPath("no-sleep"), DRAFT)
        write(RuleWriter.configPath("bad"), "id: bad\nmessage: no check\n")
        write(RuleWriter.configPath("quiet"), "id: quiet\nseverity: off\nmessage: m\nregex: x\n")
        // Empty arguments are taken like "{}".
        val reply = call("lint_rules", "")
        val expected = listOf(
            "- no-sleep (text, concern): No sleeping — ${RuleWriter.configPath("no-sleep")}",
            "- not run: ${RuleWriter.configPath("bad")}: it needs a `rule` (a code check), a `regex` (a text check) or a `metric` (a metric check)",
            "- switched off: quiet",
        )
        assertEquals(expected, reply.content.lines().filter { it.isNotEmpty() })
        // The summary counts only the rule that runs, not the broken or switched-off files.
        assertEquals("1 rules", reply.summary)
    }

    @Test
    fun `syntax_tree prints the named nodes with fields and leaf text, advises on errors, and refuses bad calls`() {
        // "py" is accepted for python.
        val tree = call("syntax_tree", json("language" to "py", "code" to "def f(x):\n    return x")).content
        // Each depth adds two spaces, a field name prefixes its node, and a leaf's text follows in
        // quotes.
        assertTrue("  function_definition\n    name: identifier \"f\"\n    parameters: parameters\n" in tree, tree)
        assertFalse("does not parse alone" in tree)
        // A snippet that fails to parse gets advice in the content rather than a refusal.
        assertTrue("does not parse alone" in call("syntax_tree", json("language" to "python", "code" to "def f(:")).content)

        assertEquals("Say which language the snippet is in.", refusal("syntax_tree", json("code" to "x")).message)
        val unknown = refusal("syntax_tree", json("language" to "cobol", "code" to "x"))
        assertTrue("cobol" in unknown.message!! && "kotlin" in unknown.hint!!)
        assertEquals("Give the snippet to read.", refusal("syntax_tree", json("language" to "go")).message)
        // A 4001-character snippet is refused, with its length in the message.
        assertEquals("The snippet is 4001 characters.", refusal("syntax_tree", json("language" to "go", "code" to "x".repeat(4001))).message)
    }

    @Test
    fun `try_rule formats the trial with the next step, and refuses a call without yaml`() {
        val ready = call("try_rule", json("yaml" to DRAFT, "paths" to listOf("src/Main.kt", "src/Util.kt")))
        val lines = ready.content.lines()
        assertEquals("Rule no-sleep (text, concern): No sleeping", lines.first())
        // The 6 lines are 4 for Main.kt and 2 for Util.kt, each file counting the piece after its
        // final newline.
        assertTrue("In the folder: 1 matches in the 2 files it reads (6 lines)." in lines, ready.content)
        assertTrue("In src/Main.kt: 1 matches" in lines && "In src/Util.kt: 0 matches" in lines, ready.content)
        assertTrue("Ready: it reads, its examples hold and it is narrow enough to save." in lines)
        // A ready trial points the instruction to show_lint_rule.
        assertTrue("show_lint_rule" in ready.instruction!!)

        // A failing pass example is marked WRONG, the summary counts problems, and the instruction
        // asks for another try_rule run.
        val wrong = call("try_rule", json("yaml" to DRAFT.replace("val sleepy = 1", "Thread.sleep(1)")))
        assertTrue("  WRONG (must leave alone): Thread.sleep(1)" in wrong.content.lines(), wrong.content)
        assertEquals("1 problems", wrong.summary)
        assertTrue("run try_rule again" in wrong.instruction!!)
        // A rule that does not read still gets a reply listing what is missing, not a refusal.
        assertTrue(call("try_rule", json("yaml" to "id: x\n")).content.startsWith("The rule does not read:\n- it has no message"))

        assertEquals("Give the whole rule file as `yaml`.", refusal("try_rule", "{}").message)
    }

    @Test
    fun `show_lint_rule shows a ready rule as a card and saves nothing, and refuses a rule not ready`() {
        // The card carries the trial itself under "trial", with the one match found in
        // src/Main.kt.
        val reply = call("show_lint_rule", json("yaml" to DRAFT, "paths" to listOf("src/Main.kt")))
        val card = reply.ui!!
        assertEquals("lint_rule" to "No sleeping", card.kind to card.title)
        assertEquals(WidgetIds.idFor(context), card.widgetId)
        val trial = card.data["trial"] as LintRuleTrial
        assertTrue(trial.ready)
        assertEquals(1, trial.tried.single().matches.size)
        // Showing the card writes no rule file.
        assertFalse(root.resolve(RuleWriter.configPath("no-sleep")).exists())

        // A rule that is not ready is refused with a hint to go back to try_rule, and nothing is
        // saved.
        val refused = refusal("show_lint_rule", json("yaml" to DRAFT.replace("val sleepy = 1", "Thread.sleep(1)")))
        assertTrue("it flags what it must leave alone" in refused.message!!)
        assertTrue("try_rule" in refused.hint!!)
        assertNull(runBlocking { service.loadRules() }.rules.firstOrNull())
    }

    private companion object {
        /**
         * The regex matches only Thread.sleep(, so Main.kt holds the one folder match.
         */
        val DRAFT = """
            id: no-sleep
            title: No sleeping
            message: Wait on a signal instead.
            check: text
            regex: 'Thread\.sleep\('
            examples:
              flag: ['Thread.sleep(5)']
              pass: ['val sleepy = 1']
        """.trimIndent() + "\n"
    }
}
