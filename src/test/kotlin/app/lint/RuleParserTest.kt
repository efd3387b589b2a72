/*
 * Checks how RuleParser reads a rule file: as a Ready rule with its scope and severity, as an Off
 * rule, or as a Broken rule whose problems are plain sentences.
 */
package app.lint

import com.altatix.linter.RuleScope
import com.altatix.linter.rule.RuleRead
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class RuleParserTest {
    /**
     * Casts to Broken, so a Ready or Off result fails the test.
     */
    private fun problems(yaml: String) = (RuleParser.parse("f.yaml", yaml) as RuleRead.Broken).broken.problems

    @Test
    fun `a rule file reads its check, scope, severity alias and examples`() {
        val rule = assertIs<RuleRead.Ready>(RuleParser.parse("f.yaml", """
            id: no-sleep
            severity: Hint
            message: No sleeping
            language: kt
            files: {include: ["src/**"], exclude: ["src/gen/**"]}
            ignores: ["*.kts"]
            tests: false
            rule: {pattern: Thread.sleep(${'$'}MS)}
            examples: {flag: ['fun f() { Thread.sleep(5) }'], pass: ['fun f() { delay(5) }']}
            """.trimIndent())).rule
        // Hint is an alias for nit, and a pattern rule is a code check.
        assertEquals("nit" to "code", rule.severity to rule.check.kind)
        // The ignores entries are added after the files exclude list.
        assertEquals(RuleScope(listOf("src/**"), listOf("src/gen/**", "*.kts"), false), rule.scope)
        assertEquals(listOf(false, true, false, false, false), listOf("a.kt", "src/b/A.kt", "src/test/A.kt", "src/gen/A.kt", "src/b.kts").map(rule::appliesTo))
        // OFF in capitals turns the rule off before the invalid rule: 3 is looked at.
        assertIs<RuleRead.Off>(RuleParser.parse("f.yaml", "id: x\nseverity: OFF\nmessage: m\nrule: 3"))
        assertEquals(
            listOf("its severity must be blocker, concern, question, nit or off", "`tests` must be true, false or left out"),
            problems("id: x\nseverity: loud\nmessage: m\nregex: a\ntests: 'yes'"),
        )
        // The examples are run: the pattern does not match sleep(1), and it does match
        // Thread.sleep(2).
        assertEquals(
            listOf("it does not flag: sleep(1)", "it flags what it must leave alone: Thread.sleep(2)"),
            problems("id: x\nmessage: m\nlanguage: java\nrule: {pattern: Thread.sleep(${'$'}A)}\nexamples: {flag: ['sleep(1)'], pass: ['Thread.sleep(2)']}"),
        )
    }

    @Test
    fun `code rules that the engine cannot build are reported as problems`() {
        fun codeProblem(rule: String) = problems("id: x\nmessage: m\nlanguage: java\nrule: $rule").single()
        assertEquals("rule.pattern is not one piece of code this language's grammar reads: the grammar cannot read `foo(`", codeProblem("{pattern: 'foo('}"))
        assertEquals(
            "rule.pattern is not one piece of code this language's grammar reads: the context has no `lambda_expression` node",
            codeProblem("{pattern: {context: 'class A { void f() { g(); } }', selector: lambda_expression}}"),
        )
        assertEquals("rule.any[0].regex is not a valid regular expression", codeProblem("{any: [{regex: '('}]}"))
    }
}
