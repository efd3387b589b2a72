/*
 * Checks the measures Metrics.analyze reports for Kotlin, Python, TypeScript and Java sources,
 * each as a value paired with the line it is reported on. It also checks a metric rule run through
 * RuleRunner and the statement count for each language. Each lookup through measures reruns
 * Metrics.analyze on its bound source and filters by metric and subject name.
 */
package app.lint

import com.altatix.linter.metric.Metric
import com.altatix.linter.metric.Metric.CLASS_COHESION
import com.altatix.linter.metric.Metric.CONDITION_PARTS
import com.altatix.linter.metric.Metric.FUNCTION_LINES
import com.altatix.linter.metric.Metric.NESTING_DEPTH
import com.altatix.linter.metric.Metric.PARAMETERS
import com.altatix.linter.metric.Metric.REPEATED_BLOCK_LINES
import com.altatix.linter.metric.Metrics
import com.altatix.sourceparser.Language
import kotlin.test.Test
import kotlin.test.assertEquals

class MetricsTest {
    /** Value to line of each [metric] measure of [subject]. */
    private fun measures(language: Language, source: String) = { metric: Metric, subject: String ->
        Metrics.analyze(language, source).filter { it.metric == metric && it.subject == subject }.map { it.value to it.line }
    }

    /**
     * left and left2 are linked and right stands alone, so every Split below falls into these two
     * groups, and no constructor appears in them.
     */
    private val halves = listOf(listOf("left", "left2"), listOf("right"))

    @Test
    fun `kotlin source gives every measure`() {
        val source = """
            class Split(val a: Int, val b: Int) {
                fun left() = a + 1
                fun left2() = left() * a
                fun right() = b
            }
            fun deep(p: Int, q: Int, r: Int, s: Int) {
                if (p > 0) {
                    for (i in 0..p) {
                        while (q > 0) { println(i) }
                    }
                }
            }
            fun chain(x: Int) {
                if (x == 1) println(1) else if (x == 2) println(2) else if (x > 2 && x < 9 || x == 20) println(3)
            }
        """.trimIndent()
        val of = measures(Language.KOTLIN, source)
        assertEquals(listOf(7 to 6), of(FUNCTION_LINES, "deep"))
        assertEquals(listOf(3 to 9), of(NESTING_DEPTH, "deep"))
        assertEquals(listOf(1 to 14), of(NESTING_DEPTH, "chain"))
        // One measure per condition: x == 1 and x == 2 are one part each, and x > 2 && x < 9 || x
        // == 20 has three; the else-if chain itself stays at depth 1.
        assertEquals(listOf(1 to 14, 1 to 14, 3 to 14), of(CONDITION_PARTS, "chain"))
        assertEquals(listOf(4 to 6), of(PARAMETERS, "deep"))
        assertEquals(listOf(2 to 1), of(PARAMETERS, "Split"))
        assertEquals(halves, Metrics.analyze(Language.KOTLIN, source).single { it.metric == CLASS_COHESION }.groups)
        val repeated = (1..2).joinToString("") { "fun f$it() {\n" + (1..6).joinToString("") { "    println($it)\n" } + "}\n" }
        assertEquals(listOf(12 to 2), measures(Language.KOTLIN, repeated)(REPEATED_BLOCK_LINES, "file"))
    }

    @Test
    fun `python drops a bare self only in a method and keeps elif flat`() {
        val source = """
            class Split:
                def __init__(self, a, b):
                    self.a = a
                    self.b = b
                def left(self):
                    return self.a
                def left2(self, k):
                    return self.left() + self.a
                def right(self):
                    return self.b
            def top(self, a):
                if a:
                    pass
                elif a and self or not a:
                    pass
        """.trimIndent()
        val of = measures(Language.PYTHON, source)
        // self is dropped from the method, leaving a and b.
        assertEquals(listOf(2 to 2), of(PARAMETERS, "__init__"))
        assertEquals(listOf(1 to 7), of(PARAMETERS, "left2"))
        // top is not inside a class, so its self parameter stays and counts.
        assertEquals(listOf(2 to 11), of(PARAMETERS, "top"))
        assertEquals(listOf(1 to 12), of(NESTING_DEPTH, "top"))
        assertEquals(listOf(1 to 12, 3 to 14), of(CONDITION_PARTS, "top"))
        // __init__ touches both a and b, yet it stays out of the groups.
        assertEquals(halves, Metrics.analyze(Language.PYTHON, source).single { it.metric == CLASS_COHESION }.groups)
    }

    @Test
    fun `typescript and java chains, constructors and bound functions`() {
        val ts = """
            class Split {
              a = 1;
              b = 2;
              constructor(x: number) { this.a = x; this.b = x; }
              left() { return this.a; }
              left2() { return this.left() + 1; }
              right() { return this.b; }
            }
            function chain(x: number) {
              if (x == 1) { f(); } else if (x == 2) { f(); } else { if (x) { g(); } }
            }
            const add = (a: number, b: number, c: number) => a + b + c;
        """.trimIndent()
        val of = measures(Language.TYPESCRIPT, ts)
        // The else-if stays at 1, but the if inside the final else block is depth 2.
        assertEquals(listOf(2 to 10), of(NESTING_DEPTH, "chain"))
        assertEquals(listOf(3 to 12), of(PARAMETERS, "add"))
        // The same source read as TSX gives the same groups, and the constructor that sets both
        // fields is left out.
        assertEquals(halves, Metrics.analyze(Language.TSX, ts).single { it.metric == CLASS_COHESION }.groups)
        val java = """
            class A {
                void deep(int a, int b, int c) {
                    if (a > 0) {
                        while (b > 0) { b--; }
                    } else if (a < 0) {
                        do { c++; } while (c < 0 || c > 9 && a > 0);
                    }
                }
            }
        """.trimIndent()
        val ofJava = measures(Language.JAVA, java)
        assertEquals(listOf(2 to 4), ofJava(NESTING_DEPTH, "deep"))
        assertEquals(listOf(3 to 2), ofJava(PARAMETERS, "deep"))
        assertEquals(3 to 6, ofJava(CONDITION_PARTS, "deep").last())
    }

    @Test
    fun `a metric rule flags through the runner on the function's line`() {
        val yaml = """
            id: few-params
            message: Too many parameters
            metric: parameters
            max: 3
            language: kt
            examples:
              flag: ["fun f(a: Int, b: Int, c: Int, d: Int) {}"]
              pass: ["fun f(a: Int, b: Int, c: Int) {}"]
        """.trimIndent()
        val rules = RuleLoader.buildRules(mapOf(RuleWriter.configPath("few-params") to yaml))
        val runner = RuleRunner(rules.rules)
        val code = "val x = 1\n\nfun g(a: Int, b: Int, c: Int, d: Int) = a\nfun h(a: Int, b: Int, c: Int) = a\n"
        assertEquals(listOf(3), runner.lint("src/A.kt", code).findings.map { it.line })
        assertEquals(emptyList(), runner.lint("src/a.py", "def g(a, b, c, d): pass\n").findings)
    }

    @Test
    fun `statements are counted per language, comments left out`() {
        val python = "import os\n# note\n@dec\ndef f(a):\n    # note\n    if a:\n        return a\n"
        // import, the decorated def, if and return make 4, and the comment lines add nothing.
        assertEquals(4, StatementCounter.countStatements(Language.PYTHON, python))
        val kotlin = "import a.b\n// note\nfun f(a: Int) {\n    // note\n    val y = a\n    if (y > 0) { println(y) }\n}\n"
        // import, fun, val, if and println make 5.
        assertEquals(5, StatementCounter.countStatements(Language.KOTLIN, kotlin))
        assertEquals(4, StatementCounter.countStatements(Language.TYPESCRIPT, "const x = 1;\nfunction f() { if (x) { g(); } }\n"))
    }
}
