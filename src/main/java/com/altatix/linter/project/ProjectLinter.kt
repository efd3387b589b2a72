package com.altatix.linter.project

import java.nio.file.Path

/**
 * A language's project-wide linter: its kind, its config file, whether it is installed, and the
 * executable, if one was found.
 */
data class ProjectLinter(
    val kind: Kind,
    val configFile: String,
    val state: State,
    val executable: Path? = null,
) {
    /**
     * Ids are lower-case with hyphens, so GOLANGCI_LINT maps to "golangci-lint"; match on id, not
     * name.
     */
    enum class Kind(val id: String) {
        DETEKT("detekt"),
        ESLINT("eslint"),
        RUFF("ruff"),
        PYLINT("pylint"),
        KTLINT("ktlint"),
        GOLANGCI_LINT("golangci-lint"),
        RUBOCOP("rubocop"),
        SWIFTLINT("swiftlint"),
        PHPSTAN("phpstan"),
    }

    /**
     * Only READY is marked installed; the others still name a config file.
     */
    enum class State {
        /** Configured and installed. */
        READY,
        /** Configured, not installed. */
        NOT_INSTALLED,
        /** Available only as a plugin. */
        PLUGIN_ONLY,
    }
}
