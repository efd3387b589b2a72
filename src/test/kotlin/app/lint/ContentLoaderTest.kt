/*
 * Checks where ContentLoader reads a file from, using one repository with two differing copies of
 * package.json: a committed copy and a newer one on disk. The repository's rule file exists only
 * on disk.
 */
package app.lint

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createParentDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.eclipse.jgit.api.Git

@OptIn(ExperimentalPathApi::class)
class ContentLoaderTest {
    @Test
    fun `reads a file from in-memory contents, a git revision or the disk`() {
        val dir = createTempDirectory()
        try {
            Git.init().setDirectory(dir.toFile()).call().use { git ->
                dir.resolve("package.json").writeText("committed")
                git.add().addFilepattern(".").call()
                git.commit().setMessage("one").setSign(false).setAuthor("a", "a@b").setCommitter("a", "a@b").call()
            }
            // Rewriting the file after the commit makes disk and HEAD differ, so each assertion
            // shows which source was read.
            dir.resolve("package.json").writeText("on disk")
            val rule = RuleWriter.configPath("r")
            dir.resolve(rule).createParentDirectories().writeText("id: r")
            val disk = AnalysisInput(dir)

            assertEquals("on disk", ContentLoader.resolveContent(disk, "package.json"))
            // With both set, the committed text is read and the unknown ref is not used.
            assertEquals("committed", ContentLoader.reader(disk.copy(commit = "HEAD", ref = "nope"))("package.json"))
            assertEquals("on disk", ContentLoader.resolveContent(disk.copy(ref = GitRepository.WORKTREE), "package.json"))
            // The rule file was never committed, so reading it at HEAD gives null.
            assertNull(ContentLoader.resolveContent(disk.copy(ref = "HEAD"), rule))
            assertNull(ContentLoader.resolveContent(disk.copy(ref = "nope"), "package.json"))
            // When inline sources are given, a file not among them reads as null even though it is
            // on disk.
            assertNull(ContentLoader.resolveContent(disk.copy(inlineSources = mapOf("a.js" to "x")), "package.json"))
            assertEquals(mapOf(rule to "id: r", "package.json" to "on disk"), ContentLoader.readAll(disk))
        } finally {
            dir.deleteRecursively()
        }
    }
}
