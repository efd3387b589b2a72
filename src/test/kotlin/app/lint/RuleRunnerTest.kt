/*
 * Runs three rules over one Python file, checking finding order, message captures and a rule that
 * runs too long.
 */
package app.lint

import com.altatix.linter.rule.RuleRead
import kotlin.test.Test
import kotlin.test.assertEquals

class RuleRunnerTest {
    /**
     * validate = false skips the example check, since these rules carry no examples.
     */
    private fun rule(yaml: String) = (RuleParser.parse("f.yaml", yaml.replace('§', '$'), validate = false) as RuleRead.Ready).rule

    @Test
    fun `findings come by line then rule id with captures in the message, and a failing rule becomes a note`() {
        val rules = listOf(
            rule("id: b-call\nmessage: call of §F with §ARGS and §NONE\nlanguage: python\nrule: {pattern: '§F(§§§ARGS)'}"),
            rule("id: a-text\nmessage: has x\nregex: x"),
            rule("id: slow\nmessage: m\nlanguage: python\nrule: {regex: '(.*a){12}b'}"),
        )
        val result = RuleRunner(rules).lint("m.py", "y = 1\nf(x,\n  2)\n" + "a".repeat(40) + "\n")
        // $NONE names no capture, so it stays in the message as written.
        assertEquals(
            listOf("2 a-text: has x", "2 b-call: call of f with x, 2 and §NONE".replace('§', '$')),
            result.findings.map { "${it.line} ${it.rule.id}: ${it.message}" },
        )
        assertEquals(listOf("Rule slow could not check m.py: its pattern takes too long on m.py."), result.notes)
    }
}
