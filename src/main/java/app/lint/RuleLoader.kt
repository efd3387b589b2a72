package app.lint

import com.altatix.linter.rule.BrokenRule
import com.altatix.linter.rule.LoadedRules
import com.altatix.linter.rule.RuleRead
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.name

/**
 * Reads lint rule files into a [LoadedRules] set. The pure half is [buildRules] (how to parse the
 * sources and what you get back); the rest gathers the sources it needs from a checkout or from a
 * git revision.
 *
 * Where rules live: yaml files directly under `.wtfcode/lint/` at the root being reviewed.
 */
object RuleLoader {
    /** The single directory scanned for rule files (non-recursive, yaml only). */
    private const val RULES_DIR = ".wtfcode/lint"

    /** The rules directory for [rootDir], relative to the checkout root. */
    fun ruleDirectoryOf(rootDir: String): String = if (rootDir.isEmpty()) RULES_DIR else "${rootDir.trimEnd('/')}/$RULES_DIR"

    /**
     * True for a rule file *directly* under [RULES_DIR]. Nested paths are out.
     *
     * [path] is checkout-root-relative, so the directory is `RULES_DIR` under [rootDir].
     */
    fun isRuleFileUnder(path: String, rootDir: String): Boolean {
        // The trailing slash keeps `.wtfcode/lintx/a.yaml` from matching.
        val dir = ruleDirectoryOf(rootDir) + "/"
        if (!path.startsWith(dir)) return false

        val rest = path.removePrefix(dir)
        return !rest.contains('/') && (rest.endsWith(".yaml") || rest.endsWith(".yml"))
    }

    /**
     * Loads rules directly from a checkout on disk.
     *
     * Reads [rootDir]/.wtfcode/lint under [dir]; only yaml files directly in there are read —
     * nested subtrees are not scanned.
     */
    fun loadFromDirectory(
        dir: Path,
        rootDir: String = "",
    ): LoadedRules = buildRules(readRuleFiles(dir, rootDir))

    /**
     * Loads rules from an [AnalysisInput]: its inline sources when present, otherwise the rule files
     * at [AnalysisInput.commit] or [AnalysisInput.ref] (read from disk when neither is set or the
     * revision is the working tree), with the rule files among [AnalysisInput.files] laid over them.
     *
     * Returns empty rules when the input carries no content at all.
     */
    fun loadFromProject(input: AnalysisInput): LoadedRules = buildRules(readSources(input))

    /** Gathers `relativePath -> content` for the rule files of [input], dropping blank ones. */
    fun readSources(input: AnalysisInput): Map<String, String> {
        // Inline sources replace both the disk and git, and the walked files are not merged in.
        input.inlineSources?.let { inline ->
            return inline
                .filter { (path, content) -> isRuleFileUnder(path, input.rootDir) && content.isNotBlank() }
        }

        // Without a repository root nothing is read, even when walked files are present.
        val repoRoot = input.projectDir ?: return emptyMap()
        val dirFiles =
            if (input.commit != null) {
                // For a pinned commit the walked files are not laid over it, so the commit's
                // content stands alone.
                emptyMap()
            } else {
                input.files
                    .filter { isRuleFileUnder(it.path, input.rootDir) }
                    .associate { it.path to it.lines.joinToString("\n") }
            }
        // A commit takes precedence over a ref.
        val revision = input.commit ?: input.ref

        val fromSource: Map<String, String> =
            if (revision == null) {
                readRuleFiles(repoRoot, input.rootDir)
            } else {
                // Without a repository to open, fall back to the rule files on disk.
                GitRepository.open(repoRoot, input.rootDir)?.use { repo ->
                    val resolved = repo.resolveRevision(revision)
                    if (resolved != null) {
                        if (resolved.isWorktree) {
                            readRuleFiles(repoRoot, input.rootDir)
                        } else {
                            repo.listFiles(resolved)
                                .filter { isRuleFileUnder(it, input.rootDir) }
                                .mapNotNull { path -> repo.readFile(resolved, path)?.let { path to it } }
                                .toMap()
                        }
                    } else {
                        // An unresolvable revision contributes no rules, but the walked files are
                        // still laid over this.
                        emptyMap()
                    }
                } ?: readRuleFiles(repoRoot, input.rootDir)
            }

        // The walked files win over the ones read from the revision or the disk.
        return (fromSource + dirFiles)
            .filterValues { it.isNotBlank() }
    }

    /** Reads the small, directly-nested rule files under `[dir]/[rootDir]/.wtfcode/lint`. */
    private fun readRuleFiles(
        dir: Path,
        rootDir: String,
    ): Map<String, String> {
        val ruleDir = dir.resolve(ruleDirectoryOf(rootDir))
        if (!Files.isDirectory(ruleDir)) return emptyMap()

        // The directory stream holds an open handle until closed.
        return Files.list(ruleDir).use { paths ->
            paths
                .filter { isSmallRuleFile(rootDir, it) }
                .toList()
                .associate { path -> "${ruleDirectoryOf(rootDir)}/${path.name}" to Files.readString(path) }
        }
    }

    /** Parses `relativePath -> content` sources into rules, in deterministic path order. */
    fun buildRules(sources: Map<String, String>): LoadedRules {
        val parsed = mutableListOf<RuleRead.Ready>()
        val broken = mutableListOf<BrokenRule>()
        val off = mutableListOf<String>()
        val claimedIds = mutableSetOf<String>()

        // Sorting by path makes duplicate ids resolve the same way on every run. The first path in
        // sort order keeps the id, and later files with that id become broken.
        sources.toSortedMap().forEach { (path, content) ->
            when (val read = RuleParser.parse(path, content)) {
                is RuleRead.Off -> {
                    val id = read.id
                    // A switched-off rule still claims its id, so a later file reusing that id is
                    // reported broken instead of loaded.
                    claimedIds += id
                    off += id
                }

                is RuleRead.Ready -> {
                    if (claimedIds.add(read.rule.id)) {
                        parsed += read
                    } else {
                        broken +=
                            BrokenRule(
                                file = path,
                                id = read.rule.id,
                                problems = listOf("another rule file already has the id ${read.rule.id}"),
                            )
                    }
                }

                is RuleRead.Broken -> {
                    // A broken file that names an id also claims it, so a valid file sorting after
                    // it cannot take that id.
                    read.broken.id?.let { claimedIds += it }
                    broken += read.broken
                }
            }
        }

        // The digest covers every source, including broken and switched-off files.
        return LoadedRules(parsed.map { it.rule }, broken, off, computeDigest(sources))
    }

    /**
     * A content-addressed fingerprint of the raw rule sources. Any edit to any rule file, including
     * an edit too broken to keep as a rule, changes it.
     */
    private fun computeDigest(sources: Map<String, String>): String {
        // With no sources the digest is the empty string, not the hash of zero bytes.
        if (sources.isEmpty()) return ""
        val digest = MessageDigest.getInstance("SHA-256")
        sources.toSortedMap().forEach { (path, content) ->
            digest.update(path.toByteArray())
            // The zero bytes mark field boundaries, so path "a" with content "bc" and path "ab"
            // with content "c" hash differently.
            digest.update(0)
            digest.update(content.toByteArray())
            digest.update(0)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Larger files are skipped on disk reads only. Files from git or the walk are not
     * size-checked.
     */
    private const val MAX_RULE_FILE_SIZE = 256_000L

    private fun isSmallRuleFile(
        rootDir: String,
        path: Path,
    ): Boolean = Files.isRegularFile(path) && isRuleFileUnder("${ruleDirectoryOf(rootDir)}/${path.name}", rootDir) && Files.size(path) <= MAX_RULE_FILE_SIZE
}
