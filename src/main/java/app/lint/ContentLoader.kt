package app.lint

import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads lint files from the input's in-memory contents, a git revision, or the working tree.
 */
internal object ContentLoader {

    /** Resolves one file to its content for the given input. Null when absent. */
    fun resolveContent(input: AnalysisInput, name: String): String? {
        // When in-memory contents exist they are the only source: a name missing there yields
        // null, with no fallback to git or disk.
        input.inlineSources?.let { return it[name] }
        val root = input.projectDir ?: return null
        (input.commit ?: input.ref)?.let { ref ->
            GitRepository.open(root, input.rootDir)?.use { repo ->
                val tree = repo.resolveRevision(ref) ?: return null
                // A worktree ref, or a repository that fails to open, falls through to reading
                // from disk below.
                if (!tree.isWorktree) return repo.readFile(tree, name)
            }
        }
        val resolved = root.resolve(name)
        return if (Files.isRegularFile(resolved)) Files.readString(resolved) else null
    }

    /** Reads the rule sources and every project linter config file found for the given input. */
    fun readAll(input: AnalysisInput): Map<String, String> {
        val ruleContents = RuleLoader.readSources(input)
        val configContents = ProjectLinterDetector.configFileNames
            .mapNotNull { name -> resolveContent(input, name)?.let { name to it } }
            .toMap()
        // On a shared name the config content wins, since the right-hand map overrides.
        return ruleContents + configContents
    }

    /** Functional reader that resolves contents from the given input. */
    fun reader(input: AnalysisInput): (String) -> String? = { name -> resolveContent(input, name) }
}
