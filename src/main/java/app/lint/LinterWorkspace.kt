package app.lint

import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

object LinterWorkspace {
    /**
     * Writes [projectFiles] and the resolvable [extraConfigs] at their relative paths under a new
     * temporary directory (rwx------). When [dependencyDir] names a directory of the open
     * folder, it is linked into the workspace at the same relative path. The directory is deleted
     * again if any of this fails.
     */
    fun createLinterWorkspace(
        input: AnalysisInput,
        projectFiles: List<ProjectFile>,
        extraConfigs: List<String>,
        dependencyDir: String?,
    ): Path {
        val project = input.projectDir ?: throw LinterException("the linter needs the open folder.")
        // The directory is owner-only, and its real path is taken so the startsWith check in
        // resolveInside compares like with like.
        val temp = Files.createTempDirectory(
            "wtfcode-linter-",
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
        ).toRealPath()
        try {
            for (file in projectFiles) write(temp, file.path, file.lines.joinToString("\n"))
            // Configs whose content does not resolve are skipped rather than written empty.
            for (path in extraConfigs) ContentLoader.resolveContent(input, path)?.let { write(temp, path, it) }
            if (dependencyDir != null) {
                val link = project.resolve(dependencyDir)
                // The link is created only when the target is an existing directory, and its own
                // location must pass resolveInside; its parent folders are created first.
                if (Files.isDirectory(link)) {
                    val target = resolveInside(temp, dependencyDir)
                    Files.createDirectories(target.parent)
                    Files.createSymbolicLink(target, link)
                }
            }
        } catch (e: Exception) {
            // Removes the partial workspace so callers never receive a half-written one, then
            // rethrows the original error.
            deleteRecursively(temp)
            throw e
        }
        return temp
    }

    fun deleteRecursively(root: Path) {
        // Reverse order deletes children before their parents; any failure is ignored.
        runCatching {
            Files.walk(root).use { stream ->
                stream.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
            }
        }
    }

    private fun write(root: Path, relativePath: String, content: String) {
        val path = resolveInside(root, relativePath)
        Files.createDirectories(path.parent)
        Files.writeString(path, content)
    }

    // Rejects absolute paths, paths with ".." segments and anything that does not end up strictly below root.
    private fun resolveInside(root: Path, relativePath: String): Path {
        val escape = LinterException("$relativePath is not a path inside the folder.")
        return try {
            val candidate = Path.of(relativePath)
            if (candidate.isAbsolute) throw escape
            val resolved = root.resolve(relativePath).normalize()
            // The ".." check on the raw string also rejects "a/../b", which normalizes inside
            // root; resolved == root rejects "" and ".".
            if (!resolved.startsWith(root) || resolved == root || ".." in relativePath.split('/')) throw escape
            resolved
        } catch (error: InvalidPathException) {
            throw escape
        }
    }
}
