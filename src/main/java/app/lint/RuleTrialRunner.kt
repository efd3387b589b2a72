/*
 * Tries a drafted rule and gathers one LintRuleTrial report. The draft is unfenced and parsed, and
 * a draft that does not parse as Ready returns early with only its id, text and problems. A ready
 * rule is run on its flag and pass examples, scanned over the given files by FileScanner, and
 * checked one by one on each distinct tried path. Missing examples, RuleValidator and the scan
 * supply the problems that decide readiness.
 */
package app.lint

import com.altatix.client.linter.LintExampleResult
import com.altatix.client.linter.LintFileResult
import com.altatix.client.linter.LintMatch
import com.altatix.client.linter.LintRuleTrial
import com.altatix.linter.LintRule
import com.altatix.linter.rule.RuleRead
import java.nio.file.Files
import java.nio.file.Path

internal object RuleTrialRunner {

    fun runTrial(root: Path, files: List<String>, draft: String, tried: List<String>): LintRuleTrial {
        val content = stripFence(draft)
        val parsed = RuleParser.parse(RuleWriter.configPath("draft"), content, false)

        // A Broken draft reports its own problems and an Off draft one sentence about severity;
        // any other state gives an empty id and no problems.
        if (parsed !is RuleRead.Ready) {
            return LintRuleTrial(
                id = when (parsed) {
                    is RuleRead.Broken -> parsed.broken.id.orEmpty()
                    is RuleRead.Off -> parsed.id
                    else -> ""
                },
                yaml = content,
                problems = when (parsed) {
                    is RuleRead.Broken -> parsed.broken.problems
                    is RuleRead.Off -> listOf("it is switched off (severity: off), so it would never run")
                    else -> emptyList()
                },
            )
        }

        val rule = parsed.rule

        // Flag examples must produce a hit and pass examples must not.
        val flag = rule.examples.flag.map { example -> checkExample(rule, example, shouldMatch = true) }
        val pass = rule.examples.pass.map { example -> checkExample(rule, example, shouldMatch = false) }
        val examples = flag + pass

        val scan = FileScanner.scan(root, files, rule)
        // Example outcomes do not feed this list, so ready reflects only the missing-example
        // checks, validation and scan problems, with duplicate sentences dropped.
        val problems = buildList {
            if (rule.examples.flag.isEmpty()) add("it has no example it must flag")
            if (rule.examples.pass.isEmpty()) add("it has no example it must leave alone")

            addAll(RuleValidator.validate(rule))
            addAll(scan.problems)
        }.distinct()

        // Only a CodeRule has a language; other kinds report null.
        val language = (rule.check as? CodeRule)?.language
        return LintRuleTrial(
            id = rule.id,
            title = rule.title,
            severity = rule.severity,
            check = rule.check.kind,
            language = language,
            message = rule.message,
            sentence = rule.sentence,
            yaml = content,
            examples = examples,
            matches = scan.matches.map { LintMatch(it.path, it.line, it.text) },
            total = scan.total,
            files = scan.files,
            lines = scan.lines,
            tried = tried.distinct().map { path -> checkFile(root, rule, path) },
            problems = problems,
            ready = problems.isEmpty(),
        )
    }

    /**
     * For "```yaml\nid: x\n```" the opening fence line and the closing fence are dropped, giving
     * "id: x\n"; unfenced text is only trimmed, and either way the result ends with one newline.
     */
    fun stripFence(draft: String): String {
        val text = draft.trim()
        if (!text.startsWith("```")) return text + "\n"
        val lines = text.lines().drop(1)
        val body = if (lines.lastOrNull()?.trim() == "```") lines.dropLast(1) else lines
        return body.joinToString("\n") + "\n"
    }

    /**
     * A RuleFailure marks the example failed whatever it expected; otherwise it passes when
     * whether it matched equals shouldMatch.
     */
    private fun checkExample(rule: LintRule, example: String, shouldMatch: Boolean): LintExampleResult {
        val matched = try {
            rule.check.findHitsIn(example).isNotEmpty()
        } catch (failure: RuleFailure) {
            return LintExampleResult(example, shouldMatch, false)
        }
        return LintExampleResult(example, shouldMatch, matched == shouldMatch)
    }

    private fun checkFile(root: Path, rule: LintRule, raw: String): LintFileResult {
        // The path is trimmed and a leading "./" removed, and its shape is tested before the file
        // system is touched.
        val path = raw.trim().removePrefix("./")
        val target = root.resolve(path).normalize()
        // Empty or absolute paths, or ones that normalize outside the root such as "../x", are
        // refused and reported under the raw string.
        if (!path.isValidPath(target, root)) {
            return LintFileResult(raw, note = "it is not a file of the open folder")
        }
        if (!Files.isRegularFile(target)) {
            return LintFileResult(path, note = "there is no such file")
        }
        if (Files.size(target) > FileScanner.MAX_FILE_BYTES) {
            return LintFileResult(path, note = "it is larger than 400 KB, which the linter does not read")
        }
        if (!rule.appliesTo(path)) {
            return LintFileResult(
                path,
                note = "the rule does not read this file: its files, tests or language leave it out",
            )
        }

        val text = Files.readString(target)
        val result = RuleRunner(listOf(rule)).lint(path, text)
        val sourceLines = text.lines()
        // Finding lines are 1-based; a line past the end of the text gives empty text.
        val matches = result.findings.map { finding ->
            LintMatch(path, finding.line, sourceLines.getOrNull(finding.line - 1)?.trim().orEmpty())
        }
        // Only the first note of the lint result is kept.
        return LintFileResult(path, matches, result.notes.firstOrNull())
    }

    private fun String.isValidPath(target: Path, root: Path): Boolean =
        isNotEmpty() && !Path.of(this).isAbsolute && target.startsWith(root.normalize())
}
