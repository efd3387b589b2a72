/*
 * Exercises LintRuleService against a temporary folder holding two Kotlin files and one Python
 * file, each with one sleep call. It covers listing rules, trying a draft against its examples and
 * the folder's files, saving and deleting rule files, and the scan lifecycle. Scans run in the
 * background: `startScan` returns the first progress at once, and `ended` waits on
 * `linterProgress` for that scan to leave "scanning". A blocking or throwing file reader holds a
 * scan open or makes it fail. The status codes 404, 409 and 422 are read from CodedException.
 */
package app.lint

import com.altatix.client.linter.LintScanProgress
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class LintRuleServiceTest {
    private val root = createTempDirectory("lint-service")

    init {
        write("src/app/Main.kt", "fun main() {\n    Thread.sleep(100)\n    println(1)\n}\n")
        write("src/app/Util.kt", "object Util {\n    fun pause() = Thread.sleep(5)\n}\n")
        write("scripts/tool.py", "import time\n\ndef wait():\n    time.sleep(1)\n")
    }

    @AfterTest
    fun cleanup() {
        root.toFile().deleteRecursively()
    }

    private fun write(path: String, text: String) =
        root.resolve(path).also { it.parent.createDirectories() }.writeText(text)

    /** The folder's files as the host lists them: relative paths, the rules folder left out. */
    private fun files(): List<String> = Files.walk(root).use { walk ->
        walk.filter { Files.isRegularFile(it) }.map { root.relativize(it).toString().replace('\\', '/') }
            .filter { !it.startsWith(RuleLoader.ruleDirectoryOf("") + "/") }.sorted().toList()
    }

    /**
     * A null folder stands for no open folder; a reader, when given, replaces how the service
     * reads each file.
     */
    private fun service(folder: Path? = root, reader: ((Path) -> String?)? = null): LintRuleService =
        if (reader == null) LintRuleService({ folder }, { files() }, RuleFixer(CodeEditor(root)))
        else LintRuleService({ folder }, { files() }, RuleFixer(CodeEditor(root)), fileReader = reader)

    /**
     * Runs the block and returns the code of the CodedException it must throw; any other outcome
     * fails the test.
     */
    private fun code(block: suspend () -> Unit): Int = assertFailsWith<CodedException> { runBlocking { block() } }.code

    /**
     * Only progress with the same scan id counts, so an update from an earlier scan cannot end the
     * wait; the wait is capped at 10 seconds.
     */
    private suspend fun LintRuleService.ended(progress: LintScanProgress): LintScanProgress =
        withTimeout(10_000) { linterProgress.first { it.scanId == progress.scanId && it.state != "scanning" } }

    @Test
    fun `loadRules lists the rules, the broken files and the switched-off ids`() = runBlocking {
        write(RuleWriter.configPath("no-sleep"), DRAFT)
        // A file with no `rule`, `regex` or `metric` is listed as broken, and `severity: off` puts
        // quiet among the switched-off ids instead of the rules.
        write(RuleWriter.configPath("bad"), "id: bad\nmessage: no check\n")
        write(RuleWriter.configPath("quiet"), "id: quiet\nseverity: off\nmessage: m\nregex: x\n")
        val rules = service().use { it.loadRules() }
        assertEquals(listOf("no-sleep" to RuleWriter.configPath("no-sleep")), rules.rules.map { it.id to it.file })
        assertEquals("text", rules.rules.single().check)
        assertEquals(listOf(RuleWriter.configPath("bad") to "bad"), rules.broken.map { it.file to it.id })
        assertEquals(listOf("quiet"), rules.off)
    }

    @Test
    fun `trialRule gives examples, folder matches, the named files and problems`() = runBlocking {
        service().use { service ->
            val good = service.trialRule(DRAFT, listOf("./src/app/Main.kt", "../outside.kt", "nope.kt"))
            assertTrue(good.ready, good.problems.toString())
            assertTrue(good.examples.all { it.ok })
            // There are 3 matches in 3 files. The 14 lines are 5 + 4 + 5, with each file also
            // counting the empty piece after its final newline.
            assertEquals(Triple(3, 3, 14), Triple(good.total, good.files, good.lines))
            // Folder matches come sorted by path, so scripts/tool.py comes first.
            assertEquals(listOf("scripts/tool.py" to 4, "src/app/Main.kt" to 2, "src/app/Util.kt" to 2), good.matches.map { it.path to it.line })
            val main = good.tried.first()
            assertEquals(listOf("Thread.sleep(100)"), main.matches.map { it.text })
            assertEquals(listOf("it is not a file of the open folder", "there is no such file"), good.tried.drop(1).map { it.note })

            // Turning the pass example into a sleep call makes the rule flag what it must leave
            // alone. The flag example still holds, the pass example fails, and the draft is not
            // ready.
            val wrong = service.trialRule(DRAFT.replace("val sleepy = 1", "Thread.sleep(1)"), emptyList())
            assertFalse(wrong.ready)
            assertEquals(listOf(true, false), wrong.examples.map { it.ok })
            assertEquals(listOf("it flags what it must leave alone: Thread.sleep(1)"), wrong.problems)

            // An invalid regex comes back as a problem, not as an exception.
            val unreadable = service.trialRule("id: x\nmessage: m\nregex: '('\n", emptyList())
            assertEquals(listOf("its regex is not a valid regular expression"), unreadable.problems)
        }
    }

    @Test
    fun `saveRule writes a ready draft into its file, and refuses one that is not ready with 422`() = runBlocking {
        service().use { service ->
            val saved = service.saveRule(DRAFT)
            assertEquals(listOf(RuleWriter.configPath("no-sleep")), saved.rules.map { it.file })
            // A rule already in another file is saved into that file.
            val custom = RuleLoader.ruleDirectoryOf("") + "/custom.yaml"
            // Moving the file off its default path shows that a later save goes to wherever that
            // rule id is stored.
            Files.move(root.resolve(RuleWriter.configPath("no-sleep")), root.resolve(custom))
            val again = service.saveRule(DRAFT.replace("title: No sleeping", "title: Never sleep"))
            assertEquals(listOf(custom to "Never sleep"), again.rules.map { it.file to it.title })
            assertFalse(root.resolve(RuleWriter.configPath("no-sleep")).exists())

            // A draft that is not ready is refused with 422 and leaves the stored file as it was.
            val refused = assertFailsWith<CodedException> { service.saveRule(DRAFT.replace("val sleepy = 1", "Thread.sleep(1)")) }
            assertEquals(422, refused.code)
            assertTrue("it flags what it must leave alone" in refused.message, refused.message)
            assertTrue("Never sleep" in root.resolve(custom).readText())
        }
    }

    @Test
    fun `deleteRule removes the rule's file, and an unknown id is 404`() = runBlocking {
        write(RuleWriter.configPath("no-sleep"), DRAFT)
        service().use { service ->
            assertEquals(emptyList(), service.deleteRule("no-sleep").rules)
            assertFalse(root.resolve(RuleWriter.configPath("no-sleep")).exists())
            assertEquals(404, code { service.deleteRule("no-sleep") })
        }
    }

    @Test
    fun `a scan reports progress while it runs, refuses a second one, and ends done with the record`() = runBlocking {
        write(RuleWriter.configPath("no-sleep"), DRAFT)
        // The reader blocks on this latch, holding the scan in "scanning" until the latch is
        // released.
        val gate = CountDownLatch(1)
        service(reader = { gate.await(); it.readText() }).use { service ->
            val started = service.startScan(emptyList())
            // The first progress already knows the 3 files to read but has read none.
            assertEquals(Triple("scanning", 3, 0), Triple(started.state, started.total, started.read))
            assertEquals("scanning", service.currentProgress().state)
            // While a scan runs, another start is refused with 409, even one limited to a folder.
            assertEquals(409, code { service.startScan(listOf("src")) })
            gate.countDown()
            val done = service.ended(started)
            // One match per file gives 3 findings over 3 files.
            assertEquals(Triple("done", 3, 3), Triple(done.state, done.read, done.findings))
            val record = done.findingRecord!!
            assertEquals(3, record.files)
            assertEquals(listOf("no-sleep" to 3), record.rules.map { it.ruleId to it.findings })
            assertEquals(3, record.rules.single().matches.size)

            // Limited to one folder.
            val scripts = service.ended(service.startScan(listOf("./scripts/")))
            assertEquals(listOf("scripts"), scripts.scanPaths)
            assertEquals(listOf("scripts/tool.py" to 1), scripts.fileFindings.map { it.path to it.findings })
            assertEquals(1, scripts.findingRecord!!.files)
            // A stop after the end keeps the done page.
            assertEquals(scripts, service.stopScan())
        }
    }

    @Test
    fun `a scan keeps the first 50 matches of a rule and counts them all`() = runBlocking {
        write(RuleWriter.configPath("no-sleep"), DRAFT)
        // These 60 sleep lines, plus the 3 in the other files, make 63 findings.
        write("src/Busy.kt", "Thread.sleep(1)\n".repeat(60))
        service().use { service ->
            val trial = service.trialRule(DRAFT, emptyList())
            // A trial keeps 40 matches and a scan keeps 50, while both count all 63.
            assertEquals(40 to 63, trial.matches.size to trial.total)
            val done = service.ended(service.startScan(emptyList()))
            val rule = done.findingRecord!!.rules.single()
            assertEquals(50 to 63, rule.matches.size to rule.findings)
            assertEquals(50, done.matches.size)
            assertEquals(63, done.findings)
        }
    }

    @Test
    fun `a stopped scan ends stopped, a failing one failed, one without rules done, and no open folder is 409`() = runBlocking {
        write(RuleWriter.configPath("no-sleep"), DRAFT)
        val gate = CountDownLatch(1)
        service(reader = { gate.await(); it.readText() }).use { service ->
            val started = service.startScan(emptyList())
            // Stopping while the reader is blocked ends the scan "stopped" with no record, and
            // `ended` then sees that same final progress.
            val stopped = withTimeout(10_000) { service.stopScan() }
            assertEquals("stopped", stopped.state)
            assertNull(stopped.findingRecord)
            assertEquals(stopped, service.ended(started))
            // Releasing the latch lets the blocked read return instead of waiting forever.
            gate.countDown()
        }
        // Every read throws, so the scan ends "failed" with a non-blank error and no record.
        service(reader = { throw IOException("disk gone") }).use { service ->
            val failed = service.ended(service.startScan(emptyList()))
            assertEquals("failed", failed.state)
            assertNull(failed.findingRecord)
            assertTrue(failed.error!!.isNotBlank())
        }
        // With no rules a scan is done at once.
        Files.delete(root.resolve(RuleWriter.configPath("no-sleep")))
        service().use { service ->
            val empty = service.startScan(emptyList())
            assertEquals("done" to 0, empty.state to empty.findingRecord!!.rules.size)
        }
        // Without an open folder, both scanning and loading rules give 409.
        service(folder = null).use { service ->
            assertEquals(409, code { service.startScan(emptyList()) })
            assertEquals(409, code { service.loadRules() })
        }
    }

    private companion object {
        /**
         * The regex matches both Thread.sleep( and time.sleep(, so the Python file counts too. The
         * flag and pass examples are what trialRule checks the draft against.
         */
        val DRAFT = """
            id: no-sleep
            title: No sleeping
            message: Wait on a signal instead.
            check: text
            regex: '(Thread|time)\.sleep\('
            examples:
              flag: ['Thread.sleep(5)']
              pass: ['val sleepy = 1']
        """.trimIndent() + "\n"
    }
}
