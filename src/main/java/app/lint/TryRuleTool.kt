/*
 * Runs a draft lint rule through the lint service and reports the result as tool output. It reads
 * the rule text and optional file paths from a JSON request, passes them to the service's trial,
 * and wraps the trial in formatted text, a short summary and a next step chosen by whether the
 * trial is ready. The companion formatter writes sections in a fixed order: header, examples,
 * folder matches, named files, then readiness or problems.
 */
package app.lint

import com.altatix.client.linter.LintRuleTrial
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/** Run a draft rule on the folder it is for, so the construct itself can be
 *  corrected — see [LintRuleService.trialRule]. Nothing is saved. */
class TryRuleTool(private val lintService: LintRuleService) : AgentTool {
    override val name = "try_rule"
    override val title = "Running the rule"
    override val description =
        "Run a draft rule file: whether it reads, each example's result, where it matches " +
        "in the open folder now, and every match in the files you name. Nothing is saved. " +
        "Run it after every change to the rule, until it is ready and its matches are the " +
        "construct the person meant."
    override val schema = JsonObjectSchema.builder()
        .addStringProperty("yaml", "The whole rule file.")
        .addProperty(
            "paths",
            JsonArraySchema.builder()
                .description(
                    "Files of the open folder to run it on whole, every match shown: " +
                    "one it should flag, one it should not."
                )
                .items(JsonStringSchema.builder().build())
                .build()
        )
        .required("yaml")
        .build()

    override suspend fun execute(request: JsonNode, context: ToolContext): ToolReply {
        // A missing or non-string yaml becomes empty, so the blank check below rejects it with a
        // ToolError before the service is called.
        val yaml = request.get("yaml")
            ?.takeIf { it.isString }?.asString() ?: ""
        if (yaml.isBlank()) throw ToolError("Give the whole rule file as `yaml`.")
        // A missing or non-array paths value gives an empty list. Non-string and blank entries are
        // dropped, so ["a.kt", 3, " "] becomes ["a.kt"].
        val paths = request.get("paths")?.takeIf { it.isArray }
            ?.values()?.toList().orEmpty()
            .filter { it.isString }.map { it.asString() }
            .filter { it.isNotBlank() }
        val trial = lintService.trialRule(yaml, paths)
        return ToolReply(
            content = format(trial),
            summary = when {
                // The summary reports folder matches when the trial is ready, and otherwise only
                // the problem count.
                trial.ready -> "ready: ${trial.total} matches in the folder"
                else -> "${trial.problems.size} problems"
            },
            instruction = when {
                // The instruction tells the agent to check the matches and then show the rule when
                // the trial is ready, or to fix every problem and run the trial again when it is
                // not.
                trial.ready -> "check the matches are the construct the person meant and nothing " +
                    "else; then show it with show_lint_rule."
                else -> "fix every problem listed and run try_rule again."
            },
        )
    }

    companion object TrialFormatter {
        fun format(trial: LintRuleTrial): String {
            val text = StringBuilder()
            // An empty title is taken to mean the rule did not read. Only the problems are listed,
            // and the early return skips every later section.
            if (trial.title.isEmpty()) {
                text.appendLine("The rule does not read:")
                for (problem in trial.problems) text.appendLine("- $problem")
                return text.toString()
            }
            // With no language, the header omits that part, as in "Rule x (check, error): title".
            val language = trial.language?.let { ", $it" } ?: ""
            text.appendLine("Rule ${trial.id} (${trial.check}$language, ${trial.severity}): ${trial.title}")
            if (trial.examples.isNotEmpty()) {
                text.appendLine("Examples:")
                for (example in trial.examples) {
                    val mark = if (example.ok) "ok" else "WRONG"
                    val expectation = if (example.flag) "must flag" else "must leave alone"
                    text.appendLine("  $mark ($expectation): " + example.code.trim())
                }
            }
            text.appendLine(
                "In the folder: ${trial.total} matches in the ${trial.files} files it reads " +
                    "(${trial.lines} lines)."
            )
            for (match in trial.matches) {
                text.appendLine("  ${match.path}:${match.line}  ${match.text}")
            }
            // The listed matches can be fewer than the total. For 12 shown of 40, a note points to
            // paths for the full list.
            if (trial.total > trial.matches.size) {
                text.appendLine(
                    "  These are the first ${trial.matches.size} of ${trial.total}; name files in " +
                        "`paths` to see every match in them."
                )
            }
            for (listed in trial.tried) {
                // A note, when present, replaces the match count for that file. The file's matches
                // are still printed below it.
                text.appendLine("In ${listed.path}: ${listed.note ?: "${listed.matches.size} matches"}")
                for (match in listed.matches) text.appendLine("  line ${match.line}: ${match.text}")
            }
            // The closing section is chosen by whether problems is empty, not by the ready flag.
            if (trial.problems.isEmpty()) {
                text.appendLine("Ready: it reads, its examples hold and it is narrow enough to save.")
            } else {
                text.appendLine("Problems:")
                for (problem in trial.problems) text.appendLine("- $problem")
            }
            return text.toString()
        }
    }
}
