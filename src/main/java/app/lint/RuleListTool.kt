/*
 * Exposes the folder's saved rules to an agent as a tool that takes no arguments. Each call
 * reloads the rules through the service and builds one text reply: the runnable rules, then the
 * rule files that are not run with their problems, then the switched-off entries.
 */
package app.lint

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Lists the open folder's saved lint rules, the rule files that are not run, and the ones switched off. */
class RuleListTool(private val service: LintRuleService) : AgentTool {
    override val name: String = "lint_rules"
    override val title: String = "Reading the folder's rules"
    override val description: String = "The open folder's saved lint rules: id, title, check and " +
        "language, and each one's file (read it with read_file to change it). Also the rule files " +
        "that are not run, with why. Use it before writing a rule, so a new one does not repeat one."
    /**
     * An empty object schema, since execute reads nothing from its arguments.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolReply {
        val rules = service.loadRules()
        val text = buildString {
            // Switched-off entries are not counted here, so a folder that has only those gets
            // their lines and no empty-folder message.
            if (rules.rules.isEmpty() && rules.broken.isEmpty()) appendLine("The folder has no rules yet.")
            for (rule in rules.rules) {
                // A null language adds nothing, not even the comma.
                val language = rule.language?.let { ", $it" }.orEmpty()
                appendLine("- ${rule.id} (${rule.check}$language, ${rule.severity}): ${rule.title} — ${rule.file}")
            }
            for (broken in rules.broken) appendLine("- not run: ${broken.file}: ${broken.problems.joinToString("; ")}")
            for (off in rules.off) appendLine("- switched off: $off")
        }
        // The short summary counts only runnable rules.
        return ToolReply(text, "${rules.rules.size} rules")
    }
}
