/*
 * Runs a lint service and its agent from the command line. The two arguments are a folder and a
 * draft rule file, and the service is built over that folder. Each agent tool is called in turn
 * through `agent.tools.call`, the same path the agent runtime uses. The program then saves the
 * draft, starts a whole-folder scan and waits on the progress flow until the scan leaves its
 * running states. Everything runs inside the service's `use` block, so the service stays open
 * until the scan results are printed.
 */
package example

import app.lint.CodeEditor
import app.lint.LintRuleService
import app.lint.LinterAgent
import app.lint.RuleFixer
import app.lint.RuleLoader
import app.lint.ToolContext
import app.lint.ToolError
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import tools.jackson.databind.json.JsonMapper

/**
 * Does the host's part for one folder and one draft rule file: creates the service and the linter
 * agent, calls each tool by name with JSON arguments as the agent runtime would, then saves the
 * rule and scans the folder with it.
 *
 * Usage: `<folder> <rule.yaml>`.
 */
fun main(args: Array<String>) {
    // Any other number of arguments prints the usage and exits with status 2.
    if (args.size != 2) {
        System.err.println("usage: <folder> <rule.yaml>")
        exitProcess(2)
    }
    // The folder is made absolute and normalized once, so the root the service sees and the base
    // `folderFiles` relativizes against are the same path.
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    val draft = Files.readString(Path.of(args[1]))
    val service = LintRuleService(
        rootProvider = { folder },
        listFiles = { folderFiles(folder) },
        ruleStore = RuleFixer(CodeEditor(folder)),
    )
    val agent = LinterAgent(service, extraTools = emptyList())
    val json = JsonMapper.builder().build()
    // The trial calls name the first two files in sorted order; a folder with fewer files gives
    // fewer.
    val paths = folderFiles(folder).take(2)
    val calls = listOf(
        "lint_rules" to "{}",
        "syntax_tree" to json.writeValueAsString(mapOf("language" to "kotlin", "code" to "fun f() = println(1)")),
        "try_rule" to json.writeValueAsString(mapOf("yaml" to draft, "paths" to paths)),
        "show_lint_rule" to json.writeValueAsString(mapOf("yaml" to draft, "paths" to paths)),
        // Two bad calls: no yaml, and a language the linter does not read.
        "try_rule" to "{}",
        "syntax_tree" to """{"language": "cobol", "code": "DISPLAY 'HI'."}""",
    )
    service.use {
        runBlocking {
            // The index makes each call id distinct, "call-0" through "call-5".
            calls.forEachIndexed { index, (name, arguments) ->
                println("== $name $arguments")
                try {
                    val reply = agent.tools.call(name, arguments, ToolContext("example", "call-$index"))
                    println(reply.content.trimEnd())
                    println("-- summary: ${reply.summary}")
                    reply.instruction?.let { println("-- next: $it") }
                    reply.ui?.let { println("-- card: ${it.kind} ${it.widgetId} \"${it.title}\"") }
                } catch (error: ToolError) {
                    println("-- tool error: ${error.message}" + error.hint?.let { " ($it)" }.orEmpty())
                }
            }

            println("== save")
            service.saveRule(draft).rules.forEach { println("rule ${it.id}: ${it.file}") }

            println("== scan")
            service.startScan(emptyList())
            // Waits up to 60 seconds for the first progress whose state is neither "idle" nor
            // "scanning"; past that, withTimeout throws out of main.
            val done = withTimeout(60_000) { service.linterProgress.first { it.state !in setOf("idle", "scanning") } }
            println("${done.state}: ${done.read} of ${done.total} files read, ${done.findings} findings")
            // The record is null for a stopped or failed scan, so only the state line is printed
            // then.
            done.findingRecord?.rules?.forEach { rule ->
                println("${rule.ruleId} (${rule.severity}): ${rule.findings} findings")
                rule.matches.forEach { println("  ${it.path}:${it.line}  ${it.text}") }
            }
        }
    }
}

/** The folder's files as relative paths, leaving out `.git` and the rules folder. */
private fun folderFiles(folder: Path): List<String> = Files.walk(folder).use { walk ->
    walk.filter { Files.isRegularFile(it) }
        .map { folder.relativize(it).toString().replace('\\', '/') }
        .filter { !it.startsWith(".git/") && !it.startsWith(RuleLoader.ruleDirectoryOf("") + "/") }
        .sorted()
        .toList()
}
