/*
 * Runs one kind of project linter on the changed files of an analysis and turns its report into
 * findings on changed lines only. analyzeSuspend filters the files, gets the linter from
 * linterFactory, builds a temporary workspace, runs the kind's command there through a
 * ProcessRunner, checks the exit code against a per-kind table and hands the output to that kind's
 * parser. cacheFingerprint runs detection separately and hashes the inputs that decide a run's
 * outcome. The companion's per-kind tables are read with getValue, so each of them needs an entry
 * for every kind.
 */
package app.lint

import com.altatix.linter.project.ProjectLinter
import com.altatix.process.ProcessSpec
import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.AnalyzerResult
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlin.time.toKotlinDuration

/**
 * The project's own linter of one [ProjectLinter.Kind], run in a temporary workspace on the changed
 * files. Only findings on changed lines are reported.
 */
class ProjectLinterAnalyzer(
    private val kind: ProjectLinter.Kind,
    private val linterFactory: (AnalysisInput) -> ProjectLinter? = linterFactoryOf(ProjectLinterDetector(), kind),
    private val processRunner: ProcessRunner = DefaultProcessRunner(),
    private val timeout: Duration = DEFAULT_TIMEOUT,
) : Analyzer {
    /**
     * The id comes from the kind, so two analyzers of the same kind report under the same id.
     */
    override val id: String = kind.id

    /**
     * getValue throws for a kind with no entry, so every kind needs a display name.
     */
    override val name: String = displayNames.getValue(kind)

    override fun appliesTo(path: String): Boolean {
        // The text after the last dot is lowercased, so "Main.KT" matches "kt". A name with no dot
        // yields "" and never matches.
        return extensionsByKind.getValue(kind).contains(path.substringAfterLast('.', "").lowercase())
    }

    fun analyzeBlocking(
        input: AnalysisInput,
        isCancelled: () -> Boolean
    ): List<AnalyzerFinding> {
        // This always throws; only analyzeSuspend does the work.
        throw LinterException("it runs as a coroutine only.")
    }

    /**
     * The steps run in this order: skip when there is no project dir or no target, detect the
     * linter, check its state, build the workspace, run the command, check the exit code, parse
     * the output and keep only findings on changed lines. Early returns give an empty result, with
     * a message only when a linter exists but cannot be run. A run that fails throws
     * LinterException.
     */
    override suspend fun analyzeSuspend(
        input: AnalysisInput,
        isCancelled: () -> Boolean
    ): AnalyzerResult {
        // With no project dir there is nothing to detect or run, so the result is empty and has no
        // message.
        input.projectDir ?: return AnalyzerResult(emptyList())

        // A file must match this kind's extensions and have at least one changed line; with none,
        // the linter is never started.
        val targets = input.files.filter { file -> appliesTo(file.path) && file.changedLines.isNotEmpty() }

        // This check comes before detection, so a change that touches no file of this kind reads
        // no project files.
        if (targets.isEmpty()) return AnalyzerResult(emptyList())

        // Detection reads project files, so it runs on the IO dispatcher. With no linter of this
        // kind, the result is empty and has no message.
        val linter = withContext(Dispatchers.IO) { linterFactory(input) }
            ?: return AnalyzerResult(emptyList())
        // The value is kept in a local so that the null test below smart-casts it to a non-null
        // Path for buildCommand.
        val executable = linter.executable

        // Checked before the READY test, which would otherwise report this state as "not
        // installed".
        if (linter.state == ProjectLinter.State.PLUGIN_ONLY) {
            return AnalyzerResult(
                emptyList(),
                listOf("detekt is set up here only as a Gradle plugin, so it is not run: the app never runs the project's build")
            )
        }

        // Any state other than READY, or READY with no executable path, is reported with this
        // message.
        if (linter.state != ProjectLinter.State.READY || executable == null) {
            return AnalyzerResult(
                emptyList(),
                listOf("$name is configured here and not installed")
            )
        }

        // The workspace is built from the targets, the file list from configFilesFor and the
        // folder name from dependencyDirFor, which is null for most kinds. The linter runs with
        // this folder as its working directory.
        val workspace = withContext(Dispatchers.IO) {
            LinterWorkspace.createLinterWorkspace(input, targets, configFilesFor(linter), dependencyDirFor(kind))
        }
        // The report lies beside the workspace, not inside it: for a workspace named ws-1 it is
        // ws-1.sarif in the same parent folder. The path is built for every kind, but only
        // detekt's command names it.
        val reportFile = workspace.resolveSibling(workspace.fileName.toString() + ".sarif")
        try {
            val command = buildCommand(executable, targets.map { it.path }, linter.configFile, reportFile)

            // The timeout catch comes before the general RunnerFailure catch so a timeout gets its
            // own message.
            val outcome = try {
                // The runner takes a kotlin.time.Duration, while this class keeps a
                // java.time.Duration, so the value is converted here.
                processRunner.run(ProcessSpec(command, workspace), timeout.toKotlinDuration())
            } catch (e: RunnerFailure.RunnerTimeout) {
                // timeout.seconds drops the fraction, so a 90.5 s timeout is reported as 90s.
                throw LinterException("it ran past ${timeout.seconds}s and was ended.")
            } catch (e: RunnerFailure) {
                throw LinterException("it could not be run (${e.message}).")
            }

            // Each kind has its own accepted codes; pylint accepts 0..31 because its exit code is
            // a bit mask of message categories. On failure the first non-blank stderr line is
            // quoted, or nothing if stderr is blank.
            if (!successExitCodes.getValue(kind).contains(outcome.exitCode)) {
                // For example, ESLint exiting 3 with stderr "\n  \nerror: bad config" gives the
                // message "it exited 3: error: bad config".
                val firstErrorLine = outcome.errors.lines().firstOrNull { line -> line.isNotBlank() } ?: ""
                throw LinterException("it exited ${outcome.exitCode}: $firstErrorLine")
            }

            // Parsing and report cleanup run on the IO dispatcher because the detekt branch reads
            // a file.
            val findings = withContext(Dispatchers.IO) {
                // The when has a branch for every kind and no else, so a new Kind entry will not
                // compile until it gets a parser here and a command in buildCommand.
                val parsed =
                    when (kind) {
                        // detekt writes SARIF to reportFile rather than stdout. A missing report
                        // yields no findings.
                        ProjectLinter.Kind.DETEKT -> if (Files.isRegularFile(reportFile)) SarifParser.parseSarif(
                            Files.readString(reportFile),
                            workspace
                        ) else emptyList()

                        ProjectLinter.Kind.ESLINT -> EslintParser.parseEslint(outcome.output, workspace)
                        ProjectLinter.Kind.RUFF -> RuffParser.parseRuff(outcome.output, workspace)
                        // A blank stdout is replaced by an empty JSON array, so a run that prints
                        // nothing gives no findings and the parser is never handed an empty
                        // string.
                        ProjectLinter.Kind.PYLINT -> PylintParser.parsePylint(
                            outcome.output.ifBlank { "[]" },
                            workspace
                        )

                        // The same blank-output substitution as for pylint.
                        ProjectLinter.Kind.KTLINT -> KtlintReportParser.parseKtlintReport(
                            outcome.output.ifBlank { "[]" },
                            workspace
                        )

                        ProjectLinter.Kind.GOLANGCI_LINT -> GolangciParser.parseGolangci(outcome.output, workspace)
                        ProjectLinter.Kind.RUBOCOP -> RubocopParser.parseRubocop(
                            outcome.output,
                            workspace
                        )

                        ProjectLinter.Kind.SWIFTLINT -> SwiftlintParser.parseSwiftlint(
                            outcome.output,
                            workspace
                        )

                        ProjectLinter.Kind.PHPSTAN -> PhpstanReportParser.parsePhpstanReport(
                            outcome.output,
                            workspace
                        )
                    }
                // The report is deleted once it has been read. The finally block deletes it again,
                // which deleteIfExists allows.
                Files.deleteIfExists(reportFile)
                parsed
            }
            val supportedExtensions = if (kind in supportedKinds) extensionsByKind.getValue(kind) else emptySet()
            // The second argument holds the messages set by the early returns; a completed run has
            // none, so it is null.
            return AnalyzerResult(
                keepChangedFindings(findings, targets),
                null,
                supportedExtensions
            )
        } finally {
            // Runs on success, on exceptions and on cancellation, so neither the temporary workspace
            // nor the report beside it outlives the call.
            withContext(NonCancellable + Dispatchers.IO) {
                // Without NonCancellable, entering withContext in a coroutine that is already
                // cancelled would throw CancellationException and skip both deletions.
                LinterWorkspace.deleteRecursively(workspace)
                Files.deleteIfExists(reportFile)
            }
        }
    }

    /**
     * Changes whenever the detection state, the config path, config or manifest contents, or the
     * resolved executable's size or mtime change. Returns "" when there is no project dir or no
     * linter of this kind. The NUL separators keep fields apart, so "ab"+"c" and "a"+"bc" hash
     * differently.
     */
    fun cacheFingerprint(input: AnalysisInput): String {
        // Both early exits return the same "", so a missing project dir and an undetected linter
        // share one fingerprint.
        input.projectDir ?: return ""
        // Detection runs again here, on the calling thread, not on the IO dispatcher that
        // analyzeSuspend uses.
        val linter = linterFactory(input) ?: return ""

        // The fields are fed in a fixed order: state and config path, then each config file's name
        // and content, then the executable's real path, size and mtime.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update((linter.state.toString() + "\u0000" + linter.configFile + "\u0000").toByteArray(Charsets.UTF_8))
        for (configFile in configFilesFor(linter)) {
            // A config file whose content cannot be resolved hashes the same as an empty one.
            val content = ContentLoader.resolveContent(input, configFile) ?: ""
            digest.update((configFile + "\u0000" + content + "\u0000").toByteArray(Charsets.UTF_8))
        }
        val executable = linter.executable
        if (executable != null) {
            // Resolving symlinks means replacing the binary behind a link changes the fingerprint.
            // If resolution fails, the path is used as given, and an unreadable size or mtime
            // counts as 0.
            val real = runCatching { executable.toRealPath() }.getOrElse { executable }
            val size = runCatching { Files.size(real) }.getOrDefault(0L)
            val modified = runCatching { Files.getLastModifiedTime(real).toMillis() }.getOrDefault(0L)
            digest.update((real.toString() + "\u0000" + size + "\u0000" + modified).toByteArray(Charsets.UTF_8))
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte digest.
        // A negative byte is formatted as its unsigned value, so -1 gives "ff".
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * A finding survives only when its file string equals a target's path exactly and its line is
     * in that file's lineNumbers. Findings in non-target files are dropped.
     */
    private fun keepChangedFindings(
        findings: List<AnalyzerFinding>,
        files: List<ProjectFile>
    ): List<AnalyzerFinding> {
        // Paths are compared as exact strings, so a finding reported on ./src/A.kt does not match
        // a target src/A.kt.
        val changedLines =
            files.associate { file -> file.path to file.changedLines }
        // A path missing from the map gives null, and null == true is false, so the finding is
        // dropped.
        return findings.filter { finding ->
            changedLines[finding.file]?.contains(finding.line) == true
        }
    }

    /**
     * The linter's config file always comes first. ESLint and golangci-lint also depend on their
     * project manifest.
     */
    private fun configFilesFor(linter: ProjectLinter): List<String> {
        // For ESLINT the result is [configFile, "package.json"]; kinds with no manifest get
        // [configFile] alone. The same list feeds both the workspace and the fingerprint, so a
        // manifest added here is both included and hashed.
        val manifest = when (kind) {
            ProjectLinter.Kind.ESLINT -> listOf("package.json")
            ProjectLinter.Kind.GOLANGCI_LINT -> listOf("go.mod")
            else -> emptyList()
        }
        return listOf(linter.configFile) + manifest
    }

    // Dependency directory of the kind's ecosystem, if any.
    private fun dependencyDirFor(kind: ProjectLinter.Kind): String? {
        // Only ESLint and PHPStan have a dependency folder; every other kind gets null.
        return when (kind) {
            ProjectLinter.Kind.ESLINT -> "node_modules"
            ProjectLinter.Kind.PHPSTAN -> "vendor"
            else -> null
        }
    }

    /**
     * Each command asks for the machine-readable format that analyzeSuspend parses: JSON on stdout
     * for every kind except detekt, which writes SARIF to reportFile. File paths are the targets'
     * paths unchanged, and the process runs with the workspace as its working folder.
     */
    private fun buildCommand(
        executable: Path,
        files: List<String>,
        configFile: String,
        reportFile: Path
    ): List<String> {
        val exe = executable.toString()
        return when (kind) {
            ProjectLinter.Kind.ESLINT ->
                listOf(exe, "-f", "json") + files

            ProjectLinter.Kind.GOLANGCI_LINT ->
                listOf(
                    exe, "run", "--fix=false",
                    "--out-format", "json"
                ) + files

            // Only PHPStan and detekt pass configFile on the command line; the other kinds get no
            // config flag here.
            ProjectLinter.Kind.PHPSTAN ->
                listOf(
                    exe, "analyse",
                    "--error-format=json", "--no-progress",
                    "--configuration", configFile
                ) + files

            ProjectLinter.Kind.RUFF ->
                listOf(
                    exe, "check",
                    "--no-cache", "--no-fix", "--no-fix-only",
                    "--output-format", "json"
                ) + files

            // detekt takes all files as one comma-joined --input, not as trailing arguments.
            ProjectLinter.Kind.DETEKT ->
                listOf(
                    exe,
                    "--input", files.joinToString(","),
                    "--config", configFile,
                    "--build-upon-default-config",
                    "--report", "sarif:$reportFile"
                )

            ProjectLinter.Kind.PYLINT ->
                listOf(
                    exe,
                    "--output-format=json", "--persistent=n", "--score=n"
                ) + files

            ProjectLinter.Kind.KTLINT ->
                listOf(exe, "--reporter=json", "--relative") + files

            ProjectLinter.Kind.RUBOCOP ->
                listOf(exe, "--format", "json", "--cache", "false") + files

            ProjectLinter.Kind.SWIFTLINT ->
                listOf(exe, "lint", "--reporter", "json", "--quiet") + files
        }
    }

    /**
     * These tables are shared by every instance and never change. Each one is read with getValue
     * on the analyzer's kind, so a kind missing from any of them throws.
     */
    companion object Factory {
        private val DEFAULT_TIMEOUT: Duration = Duration.ofSeconds(60)

        /**
         * The set is built from the enum entries, so a new kind counts as supported unless it is
         * subtracted here.
         */
        private val supportedKinds: Set<ProjectLinter.Kind> =
            ProjectLinter.Kind.entries.toSet() - ProjectLinter.Kind.KTLINT
        private val displayNames: Map<ProjectLinter.Kind, String> = mapOf(
            ProjectLinter.Kind.DETEKT to "detekt",
            ProjectLinter.Kind.ESLINT to "ESLint",
            ProjectLinter.Kind.RUFF to "ruff",
            ProjectLinter.Kind.PYLINT to "pylint",
            ProjectLinter.Kind.KTLINT to "ktlint",
            ProjectLinter.Kind.GOLANGCI_LINT to "golangci-lint",
            ProjectLinter.Kind.RUBOCOP to "RuboCop",
            ProjectLinter.Kind.SWIFTLINT to "SwiftLint",
            ProjectLinter.Kind.PHPSTAN to "PHPStan"
        )

        private val extensionsByKind: Map<ProjectLinter.Kind, Set<String>> =
            mapOf(
                ProjectLinter.Kind.DETEKT to setOf(
                    "kt",
                    "kts"
                ),
                ProjectLinter.Kind.ESLINT to setOf(
                    "js",
                    "jsx",
                    "mjs",
                    "cjs",
                    "ts",
                    "tsx",
                    "mts",
                    "cts"
                ),
                ProjectLinter.Kind.RUFF to setOf("py", "pyi"),
                ProjectLinter.Kind.PYLINT to setOf("py", "pyi"),
                ProjectLinter.Kind.KTLINT to setOf(
                    "kt",
                    "kts"
                ),
                ProjectLinter.Kind.GOLANGCI_LINT to setOf("go"),
                ProjectLinter.Kind.RUBOCOP to setOf(
                    "rb",
                    "rake",
                    "gemspec",
                    "ru"
                ),
                ProjectLinter.Kind.SWIFTLINT to setOf("swift"),
                ProjectLinter.Kind.PHPSTAN to setOf("php")
            )

        // Exit codes accepted as a completed run; any other code is reported as a failure.
        private val successExitCodes: Map<ProjectLinter.Kind, Set<Int>> =
            mapOf(
                ProjectLinter.Kind.DETEKT to setOf(0, 2),
                ProjectLinter.Kind.ESLINT to setOf(0, 1),
                ProjectLinter.Kind.RUFF to setOf(0, 1),
                ProjectLinter.Kind.PYLINT to (0..31).toSet(),
                ProjectLinter.Kind.KTLINT to setOf(0, 1),
                ProjectLinter.Kind.GOLANGCI_LINT to setOf(0, 1),
                ProjectLinter.Kind.RUBOCOP to setOf(0, 1),
                ProjectLinter.Kind.SWIFTLINT to setOf(0, 2),
                ProjectLinter.Kind.PHPSTAN to setOf(0, 1)
            )

        /**
         * Detection runs again on every call, so analyzeSuspend and cacheFingerprint each detect
         * separately.
         */
        fun linterFactoryOf(
            detector: ProjectLinterDetector,
            kind: ProjectLinter.Kind
        ): (AnalysisInput) -> ProjectLinter? {
            // The lambda keeps the one detector and uses it for every call.
            return { input -> findLinter(detector, kind, input) }
        }

        private fun findLinter(
            detector: ProjectLinterDetector, kind: ProjectLinter.Kind, input: AnalysisInput
        ): ProjectLinter? {
            // When several linters of this kind are detected, the first one wins.
            val projectDir = input.projectDir ?: return null
            // A missing project dir returns null before the detector is called. Otherwise every
            // detected linter is listed and then filtered by kind.
            return detector.detectLinters(projectDir, ContentLoader.reader(input))
                .firstOrNull { linter -> linter.kind == kind }
        }
    }
}
