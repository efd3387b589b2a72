package app.lint

import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

import tools.jackson.databind.JsonNode

/**
 * Shows what the agent made: the finished rule, the examples it was written against and where the
 * rule matched in the open folder. The rule is saved only when the person presses Save on the card.
 *
 * It runs the rule once more before it shows anything: a rule that is not ready is not shown.
 */
internal class ShowLintRuleTool(
    private val service: LintRuleService,
) : AgentTool {

    override val name: String = "show_lint_rule"

    override val title: String = "Showing the rule"

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolReply {
        // An absent or non-string `yaml` becomes empty and is rejected as blank.
        val yaml = input.get("yaml")?.takeIf { it.isString }?.asString().orEmpty()
        if (yaml.isBlank()) throw ToolError("Give the whole rule file as `yaml`.")
        // `paths` is optional. Non-string and blank entries are dropped, so an absent or unusable
        // list reaches the trial as an empty one.
        val paths = input.get("paths")?.takeIf { it.isArray }?.values().orEmpty()
            .mapNotNull { path -> path.takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() } }

        // The rule runs again here rather than relying on an earlier try_rule. YAML edited after
        // its last run therefore cannot reach the card unchecked.
        val trial = service.trialRule(yaml, paths)
        // A rule that is not ready throws, so it never reaches the card, and the hint sends the
        // agent back to try_rule.
        if (!trial.ready) {
            throw ToolError(
                "The rule is not ready: ${trial.problems.joinToString("; ")}.",
                "fix it and run try_rule until it is ready.",
            )
        }
        // Nothing is saved here: the card carries the trial, and saving happens only through its
        // Save button.
        return ToolReply(
            content = "The person now sees the rule ${trial.id} as a card, with its examples and its ${trial.total} matches " +
                "in the folder. Nothing is saved: it is saved when they press Save.",
            summary = "${trial.id}: ${trial.total} matches",
            ui = WidgetResponse(
                widgetId = WidgetIds.idFor(context),
                kind = "lint_rule",
                title = trial.title,
                data = mapOf("trial" to trial),
            ),
            instruction = "say in one or two sentences what the rule catches and what its matches in the folder show, " +
                "then stop. Do not say it is saved.",
        )
    }

    override val schema = JsonObjectSchema.builder()
        .addStringProperty("yaml", "The whole rule file, as last run.")
        .addProperty(
            "paths",
            JsonArraySchema.builder()
                .description("Files the card also shows the rule run on.")
                .items(JsonStringSchema.builder().build())
                .build(),
        )
        .required("yaml")
        .build()

    override val description =
        "Show the person the finished rule as a card: its file, each example's result and where it matches in the open " +
            "folder, with a Save button. Only a rule try_rule said is ready. It is saved only when the person presses Save."
}
