/*
 * Writes, replaces and deletes lint rule files under a rules directory through the code editor,
 * recording each change as made by the user. Each operation first reloads the rules from disk to
 * find which file holds a given rule id, checking loaded rules before broken ones.
 */
package app.lint

import com.altatix.codewriter.Author
import com.altatix.linter.LintRule
import com.altatix.linter.rule.LoadedRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path

class RuleFixer(
    private val editor: CodeEditor,
) : RuleService {

    /**
     * Reading the directory blocks, so it runs on the IO dispatcher, where it can be cancelled
     * mid-read.
     */
    override suspend fun loadRules(path: Path): LoadedRules =
        runInterruptible(Dispatchers.IO) { readRules(path) }

    override suspend fun applyRule(path: Path, rule: LintRule): String =
        fixSource(path, rule.id, RuleWriter.write(rule))

    override suspend fun fixSource(path: Path, ruleId: String, content: String): String {
        val known = loadRules(path)
        // A rule id found on disk in neither list gets its default config path, so the content
        // becomes a new file there.
        val fileName = (
            known.rules.firstOrNull { it.id == ruleId }?.file
                ?: known.broken.firstOrNull { it.id == ruleId }?.file
            ) ?: RuleWriter.configPath(ruleId)

        val exists = runInterruptible(Dispatchers.IO) { fileExists(path, fileName) }
        if (!exists) {
            editor.create(fileName, content, author = Author.USER)
        } else {
            // An existing file is written against its current version
            val version = editor.readFile(fileName).version
            editor.save(fileName, content, version, author = Author.USER)
        }
        return fileName
    }

    /**
     * Returns false when no loaded or broken rule has this id, without touching the editor.
     */
    override suspend fun deleteRule(path: Path, ruleId: String): Boolean {
        val known = loadRules(path)
        val file = known.rules.firstOrNull { it.id == ruleId }?.file
            ?: known.broken.firstOrNull { it.id == ruleId }?.file
            ?: return false

        val current = editor.readFile(file)
        editor.delete(file, current.version, author = Author.USER)
        return true
    }

    private fun readRules(path: Path): LoadedRules = RuleLoader.loadFromDirectory(path)

    private fun fileExists(path: Path, name: String): Boolean =
        Files.isRegularFile(path.resolve(name))
}
