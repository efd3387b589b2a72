/*
 * Finds which linters a project is set up for by probing project files through a caller-supplied
 * lookup function and searching for the linters' executables. detectLinters runs one detector per
 * linter kind. Each detector looks for a dedicated config file or an embedded settings section,
 * returns null when there is none, and otherwise reports a ProjectLinter whose state depends on
 * whether an executable was found. Depending on the linter, executables come from a project-local
 * tool directory, from the root directories, or from the local directory first and then the roots.
 * JSON and TOML content is parsed with shared mappers kept in the companion object, which also
 * holds the combined list of probed file names.
 */
package app.lint

import com.altatix.linter.project.ProjectLinter
import java.io.File
import java.nio.file.Path
import kotlin.io.path.isExecutable
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Roots are searched in list order, so with the default the first PATH directory holding a
 * matching executable wins; empty PATH entries, such as the one between two adjacent separators,
 * are dropped.
 */
class ProjectLinterDetector(
    // Directories searched for linter executables; defaults to the entries of PATH.
    private val roots: List<Path> = (System.getenv("PATH").orEmpty())
        .split(File.pathSeparator).filter { it.isNotEmpty() }.map { Path.of(it) },
) {

    // Results follow the fixed detector order below, with undetected linters left out. find
    // receives a file name such as config/detekt/detekt.yml and is treated as returning that
    // file's text, or null when the file is absent. The same name, such as pyproject.toml, can be
    // requested more than once.
    fun detectLinters(root: Path, find: (String) -> String?): List<ProjectLinter> = listOfNotNull(
        detectDetekt(find),
        detectEslint(root, find),
        detectRuff(root, find),
        detectPylint(root, find),
        detectKtlint(find),
        detectGolangciLint(find),
        detectRubocop(root, find),
        detectSwiftlint(find),
        detectPhpstan(root, find),
    )

    private fun detectDetekt(find: (String) -> String?): ProjectLinter? {
        // The first config file present in list order is taken; only its presence matters here,
        // and its content is not read.
        val configFile = detektConfigFiles.firstOrNull { find(it) != null }
        // A build file counts only when its text contains one of the plugin ids; a missing file
        // reads as empty and never matches.
        val gradleFile = detektBuildFiles.firstOrNull { file ->
            (find(file).orEmpty()).let { content -> detektPluginIds.any(content::contains) }
        }
        if (configFile == null && gradleFile == null) return null
        // Each name is searched across all roots before the next name is tried, so detekt-cli in a
        // later root beats detekt in an earlier one.
        val executable = detektExecutables.firstNotNullOfOrNull(::findExecutable)
        // READY needs both an executable and a dedicated config file. With a config file and a
        // Gradle plugin but no executable the state is PLUGIN_ONLY; with only a config file and no
        // executable it is NOT_INSTALLED.
        val state = when {
            executable != null && configFile != null -> ProjectLinter.State.READY
            gradleFile != null -> ProjectLinter.State.PLUGIN_ONLY
            else -> ProjectLinter.State.NOT_INSTALLED
        }
        // configFile falls back to the matching build file name, and a found executable is dropped
        // unless the state is READY.
        return ProjectLinter(
            kind = ProjectLinter.Kind.DETEKT,
            configFile = configFile ?: gradleFile.orEmpty(),
            state = state,
            executable = executable.takeIf { state == ProjectLinter.State.READY },
        )
    }

    private fun detectEslint(root: Path, find: (String) -> String?): ProjectLinter? {
        // Dedicated config files take precedence over an eslintConfig key in package.json; the
        // return inside the elvis branch ends detection when neither exists.
        val configFile = eslintConfigFiles.firstOrNull { find(it) != null }
            ?: if (hasEslintConfig(find("package.json"))) "package.json" else return null
        // Only the project-local install under node_modules counts; the roots are not searched for
        // eslint.
        val binary = root.resolve("node_modules/.bin/eslint")
        val isInstalled = binary.isExecutable()
        return ProjectLinter(
            kind = ProjectLinter.Kind.ESLINT,
            configFile = configFile,
            state = if (isInstalled) ProjectLinter.State.READY else ProjectLinter.State.NOT_INSTALLED,
            executable = binary.takeIf { isInstalled },
        )
    }

    private fun detectRuff(root: Path, find: (String) -> String?): ProjectLinter? {
        val configFile = ruffConfigFiles.firstOrNull { find(it) != null }
            ?: if (hasRuffConfig(find("pyproject.toml"))) "pyproject.toml" else return null
        // A project .venv binary takes precedence over one found on the roots.
        val binary = root.resolve(".venv/bin/ruff").takeIf { it.isExecutable() }
            ?: findExecutable("ruff")
        return ProjectLinter(
            kind = ProjectLinter.Kind.RUFF,
            configFile = configFile,
            state = if (binary != null) ProjectLinter.State.READY else ProjectLinter.State.NOT_INSTALLED,
            executable = binary,
        )
    }

    private fun detectPylint(root: Path, find: (String) -> String?): ProjectLinter? {
        // The lookup order is .pylintrc, pylintrc, a tool.pylint table in pyproject.toml, then a
        // setup.cfg section header beginning with [pylint.
        val configFile = pylintConfigFiles.firstOrNull { find(it) != null }
            ?: if (hasToolSection(find("pyproject.toml"), "pylint")) {
                "pyproject.toml"
            } else if (find("setup.cfg")?.let(::hasPylintSection) == true) {
                "setup.cfg"
            } else {
                return null
            }
        val binary = root.resolve(".venv/bin/pylint").takeIf { it.isExecutable() }
            ?: findExecutable("pylint")
        return ProjectLinter(
            kind = ProjectLinter.Kind.PYLINT,
            configFile = configFile,
            state = if (binary != null) ProjectLinter.State.READY else ProjectLinter.State.NOT_INSTALLED,
            executable = binary,
        )
    }

    private fun detectKtlint(find: (String) -> String?): ProjectLinter? {
        val configFile = find(".editorconfig")?.takeIf(::hasKtlintSettings) ?: return null
        val binary = findExecutable("ktlint")
        return ProjectLinter(
            kind = ProjectLinter.Kind.KTLINT,
            configFile = ".editorconfig",
            state = if (binary != null) ProjectLinter.State.READY else ProjectLinter.State.NOT_INSTALLED,
            executable = binary,
        )
    }

    // As with swiftlint below, detection rests only on the presence of a config file, and the
    // executable comes from the roots alone.
    private fun detectGolangciLint(find: (String) -> String?): ProjectLinter? {
        val configFile = golangciConfigFiles.firstOrNull { find(it) != null } ?: return null
        val binary = findExecutable("golangci-lint")
        return ProjectLinter(
            kind = ProjectLinter.Kind.GOLANGCI_LINT,
            configFile = configFile,
            state = if (binary != null) ProjectLinter.State.READY else ProjectLinter.State.NOT_INSTALLED,
            executable = binary,
        )
    }

    private fun detectRubocop(root: Path, find: (String) -> String?): ProjectLinter? {
        val configFile = rubocopConfigFiles.firstOrNull { find(it) != null } ?: return null
        // A bin/rubocop inside the project is preferred over one on the roots.
        val binary = root.resolve("bin/rubocop").takeIf { it.isExecutable() }
            ?: findExecutable("rubocop")
        return ProjectLinter(
            kind = ProjectLinter.Kind.RUBOCOP,
            configFile = configFile,
            state = if (binary != null) ProjectLinter.State.READY else ProjectLinter.State.NOT_INSTALLED,
            executable = binary,
        )
    }

    private fun detectSwiftlint(find: (String) -> String?): ProjectLinter? {
        val configFile = swiftlintConfigFiles.firstOrNull { find(it) != null } ?: return null
        val binary = findExecutable("swiftlint")
        return ProjectLinter(
            kind = ProjectLinter.Kind.SWIFTLINT,
            configFile = configFile,
            state = if (binary != null) ProjectLinter.State.READY else ProjectLinter.State.NOT_INSTALLED,
            executable = binary,
        )
    }

    private fun detectPhpstan(root: Path, find: (String) -> String?): ProjectLinter? {
        val configFile = phpstanConfigFiles.firstOrNull { find(it) != null } ?: return null
        // A vendor/bin/phpstan inside the project is preferred over one on the roots.
        val binary = root.resolve("vendor/bin/phpstan").takeIf { it.isExecutable() }
            ?: findExecutable("phpstan")
        return ProjectLinter(
            kind = ProjectLinter.Kind.PHPSTAN,
            configFile = configFile,
            state = if (binary != null) ProjectLinter.State.READY else ProjectLinter.State.NOT_INSTALLED,
            executable = binary,
        )
    }

    // Matches trimmed lines like [pylint.MESSAGES CONTROL]; a bare [pylint] header does not start
    // with [pylint. and so is not matched.
    private fun hasPylintSection(text: String): Boolean = text.lineSequence()
        .map(String::trim)
        .any { it.startsWith("[pylint.") && it.endsWith("]") }

    private fun hasKtlintSettings(text: String): Boolean = text.lineSequence()
        .map(String::trim)
        .any { it.startsWith("ktlint_") && '=' in it }

    // Returns the first root/name path that is executable; with roots /usr/local/bin and /usr/bin
    // both holding ruff, /usr/local/bin/ruff is returned.
    private fun findExecutable(name: String): Path? = roots
        .asSequence()
        .map { it.resolve(name) }
        .firstOrNull { it.isExecutable() }

    // Null content or malformed JSON yields false instead of an exception; only a top-level
    // eslintConfig key counts.
    private fun hasEslintConfig(content: String?): Boolean = try {
        content?.let(jsonMapper::readTree)?.has("eslintConfig") == true
    } catch (e: JacksonException) {
        false
    }

    private fun hasRuffConfig(content: String?): Boolean = hasToolSection(content, "ruff")

    // path returns a missing node rather than null when there is no tool table, so has then gives
    // false; malformed TOML is caught and also yields false.
    private fun hasToolSection(content: String?, toolName: String): Boolean = try {
        val doc: JsonNode? = content?.let(tomlMapper::readTree)
        doc?.path("tool")?.has(toolName) == true
    } catch (e: JacksonException) {
        false
    }

    companion object {

        /**
         * Config names are listed in priority order, and detectors take the first that find
         * reports present.
         */
        private val detektConfigFiles = listOf(
            "detekt.yml",
            "detekt.yaml",
            "config/detekt/detekt.yml",
            "config/detekt.yml",
        )

        private val detektExecutables = listOf(
            "detekt-cli",
            "detekt",
        )

        private val detektBuildFiles = listOf(
            "build.gradle.kts",
            "build.gradle",
            "gradle/libs.versions.toml",
        )

        /**
         * These ids are matched as plain substrings of the build file text, so a mention anywhere,
         * even inside a comment, counts.
         */
        private val detektPluginIds = listOf(
            "io.gitlab.arturbosch.detekt",
            "dev.detekt",
        )

        private val eslintConfigFiles = listOf(
            "eslint.config.js",
            "eslint.config.mjs",
            "eslint.config.cjs",
            "eslint.config.ts",
            ".eslintrc.json",
            ".eslintrc.js",
            ".eslintrc.cjs",
            ".eslintrc.yml",
            ".eslintrc.yaml",
            ".eslintrc",
        )

        private val ruffConfigFiles = listOf("ruff.toml", ".ruff.toml")

        private val pylintConfigFiles = listOf(".pylintrc", "pylintrc")

        private val golangciConfigFiles = listOf(".golangci.yml", ".golangci.yaml", ".golangci.toml", ".golangci.json")

        private val rubocopConfigFiles = listOf(".rubocop.yml")

        private val swiftlintConfigFiles = listOf(".swiftlint.yml", ".swiftlint.yaml")

        private val phpstanConfigFiles = listOf("phpstan.neon", "phpstan.neon.dist", "phpstan.dist.neon")

        // Every project file name the detectors may read.
        private val allConfigFiles by lazy {
            (
                detektConfigFiles + detektBuildFiles + eslintConfigFiles + "package.json" +
                    ruffConfigFiles + "pyproject.toml" + pylintConfigFiles + "setup.cfg" + ".editorconfig" +
                    golangciConfigFiles + "go.mod" + rubocopConfigFiles + swiftlintConfigFiles +
                    phpstanConfigFiles
                ).distinct()
        }

        /**
         * Exposes the combined list without duplicates; it is built once, on first access.
         */
        val configFileNames: List<String> get() = allConfigFiles

        /**
         * readTree on these mappers throws JacksonException for malformed input, which the has*
         * checks catch.
         */
        private val jsonMapper = JsonMapper.builder().build()
        private val tomlMapper = TomlMapper()
    }
}
