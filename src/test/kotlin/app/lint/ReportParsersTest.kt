/*
 * Feeds each report parser a small sample of its tool's JSON output and compares the findings that
 * shown renders as tool, rule id, rule, path, line, severity and message. Most samples also carry
 * one entry that the parser must drop or rate differently from the first.
 */
package app.lint

import com.altatix.staticanalysis.AnalyzerFinding
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class ReportParsersTest {
    private val w = Path.of("/w")

    private fun List<AnalyzerFinding>.shown() = map { "${it.analyzer} ${it.ruleId}/${it.rule} ${it.file}:${it.line} ${it.severity} ${it.message}" }

    @Test
    fun `each parser reads its tool's JSON report`() {
        // The physicalLocation prefix shared by the two SARIF results. The first keeps the last
        // dotted part of its ruleId and turns warning into nit, while the second, at an https URI
        // rather than a file under /w, is left out.
        val loc = """"physicalLocation":{"artifactLocation":{"uri""""
        // ESLint severity 2 and an errcheck issue with empty Severity are concerns, and a fatal
        // parsing error with a null ruleId is dropped. Ruff's F401 is a concern and E501 a nit.
        // Pylint's error type is a blocker named by its symbol, not its message-id. Rubocop's two
        // convention offenses get different ratings by cop name. A phpstan message without an
        // identifier takes phpstan as its rule.
        val cases = mapOf(
            SarifParser.parseSarif(
                """{"runs":[{"results":[{"ruleId":"detekt.style.MagicNumber","level":"warning","message":{"text":"m"},"locations":[{$loc:"file:///w/src/A.kt"},"region":{"startLine":3}}}]},
                {"ruleId":"detekt.x.Y","level":"error","locations":[{$loc:"https://h/A.kt"},"region":{"startLine":1}}}]}]}]}""", w,
            ) to listOf("detekt detekt.style.MagicNumber/MagicNumber src/A.kt:3 nit m"),
            EslintParser.parseEslint(
                """[{"filePath":"/w/a.js","messages":[{"ruleId":"no-var","severity":2,"message":"m","line":2},
                {"ruleId":null,"fatal":true,"severity":2,"message":"Parsing error","line":5}]}]""", w,
            ) to listOf("eslint no-var/no-var a.js:2 concern m"),
            RuffParser.parseRuff(
                """[{"code":"F401","message":"m","filename":"/w/a.py","location":{"row":1,"column":8}},
                {"code":"E501","message":"n","filename":"/w/a.py","location":{"row":2,"column":1}}]""", w,
            ) to listOf("ruff F401/F401 a.py:1 concern m", "ruff E501/E501 a.py:2 nit n"),
            PylintParser.parsePylint(
                """[{"type":"error","module":"a","obj":"","line":3,"column":0,"path":"a.py","symbol":"undefined-variable","message":"m","message-id":"E0602"}]""", w,
            ) to listOf("pylint undefined-variable/undefined-variable a.py:3 blocker m"),
            KtlintReportParser.parseKtlintReport(
                """[{"file":"src/A.kt","errors":[{"line":1,"column":1,"message":"m","rule":"standard:no-wildcard-imports"}]}]""", w,
            ) to listOf("ktlint standard:no-wildcard-imports/standard:no-wildcard-imports src/A.kt:1 nit m"),
            GolangciParser.parseGolangci(
                """{"Issues":[{"FromLinter":"errcheck","Text":"m","Severity":"","Pos":{"Filename":"main.go","Line":7,"Column":2}},
                {"FromLinter":"gofmt","Text":"n","Pos":{"Filename":"main.go","Line":1}}],"Report":{}}""", w,
            ) to listOf("golangci-lint errcheck/errcheck main.go:7 concern m", "golangci-lint gofmt/gofmt main.go:1 nit n"),
            RubocopParser.parseRubocop(
                """{"metadata":{},"files":[{"path":"app.rb","offenses":[{"severity":"convention","message":"m","cop_name":"Security/Eval","location":{"start_line":4,"start_column":1}},
                {"severity":"convention","message":"n","cop_name":"Style/StringLiterals","location":{"start_line":1}}]}]}""", w,
            ) to listOf("rubocop Security/Eval/Security/Eval app.rb:4 concern m", "rubocop Style/StringLiterals/Style/StringLiterals app.rb:1 nit n"),
            SwiftlintParser.parseSwiftlint(
                """[{"character":5,"file":"/w/A.swift","line":2,"reason":"m","rule_id":"force_cast","severity":"Error","type":"Force Cast"}]""", w,
            ) to listOf("swiftlint force_cast/force_cast A.swift:2 concern m"),
            PhpstanReportParser.parsePhpstanReport(
                """{"totals":{"errors":0,"file_errors":2},"files":{"/w/src/A.php":{"errors":2,"messages":[{"message":"m","line":9,"ignorable":true,"identifier":"method.notFound"},
                {"message":"n","line":10,"ignorable":true}]}},"errors":[]}""", w,
            ) to listOf("phpstan method.notFound/method.notFound src/A.php:9 concern m", "phpstan phpstan/phpstan src/A.php:10 concern n"),
        )
        for ((found, expected) in cases) assertEquals(expected, found.shown())
    }
}
