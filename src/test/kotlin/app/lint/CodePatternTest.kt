package app.lint

import com.altatix.linter.rule.RuleRead
import kotlin.test.Test
import kotlin.test.assertEquals
import lint.TestPaths

class CodePatternTest {
    /** The hits of a code rule as `line-endLine NAME=text, ...`; `§` stands for `$`. */
    private fun hits(language: String, rule: String, code: String, extra: String = ""): List<String> {
        val yaml = "id: x\nmessage: m\nlanguage: $language\nrule: $rule\n$extra".replace('§', '$')
        val read = RuleParser.parse("f.yaml", yaml, validate = false) as? RuleRead.Ready ?: error(RuleParser.parse("f.yaml", yaml).toString())
        return read.rule.check.findHitsIn(code).map { hit ->
            "${hit.line}-${hit.endLine}" + hit.captures.entries.joinToString(", ", prefix = " ") { (name, text) -> "$name=$text" }.trimEnd()
        }
    }

    @Test
    fun `metavariables capture one named node, a run of siblings, nothing for _ names, and the same text twice`() {
        val java = "class A { void f() {\nfoo(1);\nfoo(1, 2);\nfoo();\nfoo(g(x)); } }"
        assertEquals(listOf("2-2 A=1", "5-5 A=g(x)"), hits("java", "{pattern: 'foo(§A)'}", java))
        assertEquals(listOf("1-1 A=a"), hits("javascript", "{pattern: '§A == §A'}", "a == a\na == b"))
        assertEquals(listOf("1-1", "2-2"), hits("javascript", "{pattern: '§_ == §_'}", "a == a\na == b"))
        assertEquals(
            listOf("1-1 ITEMS=", "2-3 ITEMS=1,\n  2"),
            hits("kotlin", "{pattern: 'listOf(§§§ITEMS)'}", "val a = listOf()\nval b = listOf(1,\n  2)"),
        )
    }

    @Test
    fun `each strictness passes over what it should`() {
        val cases = listOf(
            Triple("python", "print(§A, §B)", "print(1, 2)\nprint(1, 2,)") to mapOf("cst" to listOf(1), "smart" to listOf(1, 2)),
            Triple("python", "§A + §B", "x = a - b") to mapOf("smart" to listOf(), "ast" to listOf(1)),
            Triple("java", "foo(§A)", "foo(a /* c */);") to mapOf("ast" to listOf(), "relaxed" to listOf(1)),
            Triple("python", "foo(1)", "bar(2)\nbar(2, 3)") to mapOf("relaxed" to listOf(), "signature" to listOf(1)),
        )
        for ((case, expected) in cases) {
            val (language, context, code) = case
            for ((strictness, lines) in expected) {
                val found = hits(language, "{pattern: {context: '$context', strictness: $strictness}}", code).map { it.substringBefore('-').toInt() }
                assertEquals(lines, found, "$context at $strictness")
            }
        }
    }

    @Test
    fun `relations, combinators and constraints thread one set of captures`() {
        val kotlin = "fun f() {\n    a()\n    b(1)\n    c()\n}\nfun g() { b(2) }"
        assertEquals(listOf("3-3 N=1"), hits("kotlin", "{pattern: 'b(§N)', follows: {pattern: a()}, precedes: {pattern: c()}}", kotlin))
        assertEquals(listOf("6-6 N=2"), hits("kotlin", "{pattern: 'b(§N)', not: {kind: call_expression, follows: {pattern: a()}}}", kotlin))
        assertEquals(listOf("1-5 N=1", "6-6 N=2"), hits("kotlin", "{kind: function_declaration, has: {pattern: 'b(§N)'}}", kotlin))
        assertEquals(
            listOf("3-3 N=1, F=f", "6-6 N=2, F=g"),
            hits("kotlin", "{pattern: 'b(§N)', inside: {pattern: 'fun §F() { §§§_ }', stopBy: end}}", kotlin),
        )
        assertEquals(
            listOf("2-2", "6-6 N=2"),
            hits("kotlin", "{any: [{pattern: a()}, {pattern: 'b(§N)'}]}", kotlin, "constraints: {N: {regex: '2'}}"),
        )
    }

    @Test
    fun `patterns read where a grammar needs help, and lines and text stay right`() {
        assertEquals(listOf("1-1 X=§a".replace('§', '$'), "2-2 X=1"), hits("php", "{pattern: 'foo(§X)'}", "foo(\$a);\nfoo(1);"))
        assertEquals(listOf("3-3 A=a, b"), hits("go", "{pattern: 'fmt.Println(§§§A)'}", "package main\nfunc f() {\n\tfmt.Println(a, b)\n}"))
        assertEquals(
            listOf("2-2 BUF=line"),
            hits("c", "{pattern: {context: 'void f() { gets(§BUF); }', selector: call_expression}}", "void g() {\n  gets(line);\n}"),
        )
        assertEquals(listOf("1-1 X=\"é\"", "2-2 X=x"), hits("kotlin", "{pattern: 'foo(§X)'}", "val s = \"ÿ😀\"; foo(\"é\")\nfoo(x)"))
    }

    @Test
    fun `languages come from file names, a header from its content, and all thirteen grammars load`() {
        val detect = { path: String, content: String -> LanguageSupport.detectLanguage(path) { content } }
        assertEquals(
            listOf("cpp", "cpp", "c", "tsx", "kotlin", null),
            listOf(
                detect("a.h", "class A {};"), detect("b.h", "struct S {\npublic:\n  int x;\n};"), detect("c.h", "int f(void);"),
                detect("d.tsx", ""), detect("E.KT", ""), detect("README", ""),
            ),
        )
        assertEquals(LanguageSupport.knownLanguages(), LanguageSupport.readableLanguages())
    }

    @Test
    fun `test code is told from its folders and file names`() {
        val tests = listOf(
            "src/test/java/A.java", "Tests/AppTests/Helper.swift", "src/commonTest/kotlin/A.kt", "pkg/x_test.go", "app/tests.py",
            "base/foo_unittest.cc", "web/a.spec.ts", "spec/models/m_spec.rb", "tests/it.rs", "src/__tests__/a.js",
        )
        val code = listOf("src/main/kotlin/Latest.kt", "src/contest/A.kt", "app/testing_utils.py", "lib/attest.rb", "test")
        assertEquals(tests.map { true } + code.map { false }, (tests + code).map(TestPaths::isTest))
    }
}
