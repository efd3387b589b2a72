/*
 * Routes a model's tool call to a tool. The runtime looks up an agent's ToolSet, and ToolSet.call
 * finds the tool by name, parses the raw argument text into a JSON tree and passes it, with a
 * ToolContext, to AgentTool.execute. The tool answers with a ToolReply or throws ToolError, whose
 * message and hint go back to the model. Tools read string fields from that tree with JsonArgs,
 * and key their cards by conversation and call with WidgetIds.
 */
package app.lint

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** What the app's agent runtime hosts: an id, fixed instructions, a round budget and its tools. */
interface Agent {
    val id: String
    val tools: ToolSet
    val instructions: String
    val maxRounds: Int
}

/** One tool the model may call: its name, what it does, the JSON schema of its arguments, and the call. */
interface AgentTool {
    val name: String
    val title: String
    val description: String
    val schema: JsonObjectSchema

    suspend fun execute(input: JsonNode, context: ToolContext): ToolReply
}

/** An agent's tools, looked up by name the way the runtime passes a model's call. */
class ToolSet(val tools: List<AgentTool>) {
    /**
     * The search is linear and stops at the first tool with the name, so when two tools share a
     * name only the earlier one is ever called.
     */
    operator fun get(name: String): AgentTool? = tools.firstOrNull { it.name == name }

    /** Runs the tool [name] with the model's JSON [arguments]; an unknown tool or bad JSON is a [ToolError]. */
    suspend fun call(name: String, arguments: String, context: ToolContext): ToolReply {
        val tool = get(name) ?: throw ToolError("There is no tool `$name`.")
        val input = try {
            // Blank argument text is read as an empty object, so a tool that takes no arguments
            // gets {} instead of a parse failure. Any parse exception becomes a ToolError, so the
            // model sees a message rather than a failed call.
            mapper.readTree(arguments.ifBlank { "{}" })
        } catch (e: Exception) {
            throw ToolError("The arguments are not JSON.")
        }
        return tool.execute(input, context)
    }

    private companion object {
        val mapper: JsonMapper = JsonMapper.builder().build()
    }
}

/**
 * A tool's answer: [content] for the model, a short [summary] for the person, an optional card
 * ([ui]) and the next step the model is told to take ([instruction]).
 */
data class ToolReply(
    val content: String,
    val summary: String,
    val ui: WidgetResponse? = null,
    val instruction: String? = null,
)

/** A call the tool refuses: the message goes back to the model, with a [hint] of what to do instead. */
class ToolError(message: String, val hint: String? = null) : Exception(message)

/** The call a tool runs in: the conversation and the id of the model's tool call. */
data class ToolContext(val conversationId: String, val callId: String)

/** Reading a tool's JSON arguments. */
object JsonArgs {
    /** The text of [field], or null when it is absent, not a string or blank. */
    fun string(input: JsonNode, field: String): String? =
        input.get(field)?.takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() }
}

/** Ids of the cards tools show. */
object WidgetIds {
    /** One id per tool call, so a card shown again for the same call replaces itself. */
    fun idFor(context: ToolContext): String = "${context.conversationId}:${context.callId}"
}
