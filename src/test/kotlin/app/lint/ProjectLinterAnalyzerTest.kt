/*
 * Runs the project-linter analyzer against real and fake ESLint installs in a temporary project,
 * covering its findings, its notes for linters that cannot run, its failure messages, the removal
 * of the workspace the linter runs in, and its cache fingerprint. The fake linters are shell
 * scripts placed at node_modules/.bin/eslint. Each script writes its working directory with pwd,
 * so the test can check afterwards that this directory is gone.
 */
package app.lint

import com.altatix.linter.project.ProjectLinter.Kind
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.createParentDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isExecutable
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalPathApi::class)
class ProjectLinterAnalyzerTest {
    private val dir = createTempDirectory()

    @AfterTest
    fun clean() = dir.deleteRecursively()

    private fun put(path: String, text: String): Path = dir.resolve(path).createParentDirectories().apply { writeText(text) }

    /** An eslint placed where the detector looks for the project's own: a shell script. */
    private fun fakeEslint(body: String) =
        put("node_modules/.bin/eslint", "#!/bin/sh\n$body\n").toFile().setExecutable(true)

    private val changedJs = ProjectFile("src/a.js", listOf("var a = 1;", "var b = 2;", "let c = a + b;"), listOf(2, 3))

    private fun run(analyzer: ProjectLinterAnalyzer, files: List<ProjectFile> = listOf(changedJs)) =
        runBlocking { analyzer.analyzeSuspend(AnalysisInput(dir, files)) { false } }

    @Test
    fun `runs the project's ESLint and keeps only findings on changed lines`() {
        put("eslint.config.js", "module.exports = [{ rules: { \"no-var\": \"error\" } }];\n")
        put("package.json", "{\"name\": \"t\"}\n")
        dir.resolve("node_modules").createSymbolicLinkPointingTo(eslintModules)

        val result = run(ProjectLinterAnalyzer(Kind.ESLINT))

        assertEquals(listOf("no-var src/a.js:2 concern"), result.findings.map { "${it.ruleId} ${it.file}:${it.line} ${it.severity}" })
        assertTrue("js" in result.supportedExtensions)
    }

    @Test
    fun `a linter that cannot run here gives a note`() {
        put(".eslintrc.json", "{}")
        // Only a config file exists here; there is no eslint executable.
        assertEquals(listOf("ESLint is configured here and not installed"), run(ProjectLinterAnalyzer(Kind.ESLINT)).notes)
        // With no changed file of its kind, the linter is not looked at.
        assertEquals(emptyList(), run(ProjectLinterAnalyzer(Kind.ESLINT), listOf(ProjectFile("b.py", listOf("x"), listOf(1)))).notes)
        put("build.gradle.kts", "plugins { id(\"io.gitlab.arturbosch.detekt\") }")
        // The build names the detekt Gradle plugin and nothing else, so a changed Kotlin file gets
        // a note instead of findings.
        val detekt = run(ProjectLinterAnalyzer(Kind.DETEKT), listOf(ProjectFile("A.kt", listOf("x"), listOf(1))))
        assertTrue(detekt.notes!!.single().startsWith("detekt is set up here only as a Gradle plugin"))
    }

    @Test
    fun `a linter that times out, cannot start or fails gives its own error and leaves no workspace`() {
        put(".eslintrc.json", "{}")
        val seen = dir.resolve("workspace")
        // The first script outlives the one-second timeout. The second exits 3 after writing a
        // blank line and a text line to stderr, and only the text line reaches the message.
        val cases = mapOf(
            "pwd > $seen; sleep 30" to "it ran past 1s and was ended.",
            "pwd > $seen; echo '' >&2; echo 'Oops: bad config' >&2; exit 3" to "it exited 3: Oops: bad config",
        )
        for ((script, message) in cases) {
            fakeEslint(script)
            val error = assertFailsWith<LinterException> { run(ProjectLinterAnalyzer(Kind.ESLINT, timeout = Duration.ofSeconds(1))) }
            assertEquals(message, error.message)
            // The directory the script ran in must be gone once the failure is thrown.
            assertFalse(Path.of(seen.readText().trim()).exists())
        }
        // An interpreter path that does not exist makes the start itself fail.
        put("node_modules/.bin/eslint", "#!/no/such/shell\n")
        val error = assertFailsWith<LinterException> { run(ProjectLinterAnalyzer(Kind.ESLINT)) }
        assertTrue(error.message!!.startsWith("it could not be run ("), error.message)
    }

    @Test
    fun `a cancelled run ends the linter and removes its workspace`() = runBlocking {
        put(".eslintrc.json", "{}")
        val seen = dir.resolve("workspace")
        // Writing to a .tmp name and then moving it means seen appears only once it holds the
        // whole path.
        fakeEslint("pwd > $seen.tmp; mv $seen.tmp $seen; sleep 30")
        val job = async(Dispatchers.Default) { ProjectLinterAnalyzer(Kind.ESLINT).analyzeSuspend(AnalysisInput(dir, listOf(changedJs))) { false } }
        // Polls every 20 ms, for up to 20 s, until the script has started in its workspace.
        withTimeout(20_000) { while (!seen.exists()) delay(20) }
        // Cancelling must stop the sleeping script and remove its directory by the time
        // cancelAndJoin returns.
        job.cancelAndJoin()
        assertFalse(Path.of(seen.readText().trim()).exists())
    }

    @Test
    fun `the workspace links a nested dependency folder`() {
        put("libs/vendor/a.php", "<?php")
        // The last argument names a dependency folder two levels deep; its file must be readable
        // at the same relative path inside the workspace.
        val workspace = LinterWorkspace.createLinterWorkspace(AnalysisInput(dir), listOf(changedJs), emptyList(), "libs/vendor")
        assertEquals("<?php", workspace.resolve("libs/vendor/a.php").readText())
        LinterWorkspace.deleteRecursively(workspace)
    }

    @Test
    fun `the fingerprint changes with the config, the manifest and the executable`() {
        put(".eslintrc.json", "{}")
        put("package.json", "{}")
        fakeEslint("exit 0")
        val analyzer = ProjectLinterAnalyzer(Kind.ESLINT)
        val input = AnalysisInput(dir, listOf(changedJs))
        val seen = mutableListOf(analyzer.cacheFingerprint(input))
        for ((path, text) in listOf(".eslintrc.json" to "{\"root\": true}", "package.json" to "{\"a\": 1}")) {
            put(path, text)
            seen += analyzer.cacheFingerprint(input)
        }
        fakeEslint("exit 10")
        seen += analyzer.cacheFingerprint(input)
        // The config edit, the manifest edit and the changed eslint script each give a new value,
        // so four in all.
        assertEquals(4, seen.distinct().size)
        assertNotEquals("", seen[0])
    }

    companion object {
        /** ESLint from the npm registry, installed once under target/ and linked into each project. */
        private val eslintModules: Path by lazy {
            // Lazy in the companion, so npm runs at most once per test run and only when a test
            // needs the real ESLint; an executable already under target/eslint skips the install.
            val prefix = Path.of("target", "eslint").toAbsolutePath().createDirectories()
            if (!prefix.resolve("node_modules/.bin/eslint").isExecutable()) {
                // npm output is merged and thrown away, and only its exit code is checked.
                val npm = ProcessBuilder("npm", "install", "--no-save", "--no-audit", "--no-fund", "--prefix", "$prefix", "eslint@9.39.4")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
                check(npm.waitFor() == 0) { "npm could not install eslint" }
            }
            prefix.resolve("node_modules")
        }
    }
}
