/*
 * Reads files at a commit of a JGit repository without checking the commit out. open finds the
 * repository that holds a folder, and resolveRevision turns a name into a Revision. listFiles and
 * readFile then walk that revision's tree. The working tree is a Revision with no tree, for which
 * both return nothing. The instance must be closed to release the repository.
 */
package app.lint

import java.io.Closeable
import java.nio.file.Path
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.PathFilter

/**
 * Reads files at a revision of the git repository that holds the open folder. [rootDir] is the
 * reviewed folder under the checkout's root; [listFiles] names only files below it.
 */
class GitRepository private constructor(private val repository: Repository, private val rootDir: String) : Closeable {

    /** A resolved revision: a commit's tree, or the working tree on disk. */
    class Revision internal constructor(internal val tree: ObjectId?) {
        val isWorktree: Boolean get() = tree == null
    }

    /** The revision [name] names (a commit id, branch, tag or `HEAD~1`), the working tree for [WORKTREE], or null. */
    fun resolveRevision(name: String): Revision? {
        if (name == WORKTREE) return Revision(null)
        // The ^{commit} suffix peels a tag to its commit. A name that does not resolve, or that
        // throws, gives null.
        val commit = runCatching { repository.resolve("$name^{commit}") }.getOrNull() ?: return null
        // Only the tree id is kept, and the RevWalk is closed at once.
        return RevWalk(repository).use { walk -> Revision(walk.parseCommit(commit).tree.id) }
    }

    /** Every file of [revision] under the reviewed folder, as paths from the checkout's root. */
    fun listFiles(revision: Revision): List<String> {
        val tree = revision.tree ?: return emptyList()
        return TreeWalk(repository).use { walk ->
            walk.addTree(tree)
            walk.isRecursive = true
            // PathFilter takes the path without leading or trailing slashes, so /src/app/ becomes
            // src/app. Returned paths stay relative to the checkout root.
            if (rootDir.isNotEmpty()) walk.filter = PathFilter.create(rootDir.trim('/'))
            buildList { while (walk.next()) add(walk.pathString) }
        }
    }

    /** The text of [path] at [revision], or null when the revision has no such file. */
    fun readFile(revision: Revision, path: String): String? {
        val tree = revision.tree ?: return null
        // forPath gives null when the tree has no such path. The blob's bytes are decoded as
        // UTF-8.
        return TreeWalk.forPath(repository, path, tree)?.use { walk ->
            String(repository.open(walk.getObjectId(0)).bytes, Charsets.UTF_8)
        }
    }

    override fun close() = repository.close()

    companion object {
        /** The revision name that stands for the files on disk. */
        const val WORKTREE = "WORKTREE"

        /** The repository that holds [root], or null when there is none. */
        fun open(root: Path, rootDir: String): GitRepository? {
            val builder = FileRepositoryBuilder().readEnvironment().findGitDir(root.toFile())
            if (builder.gitDir == null) return null
            // A failure while building the repository gives null, the same as having no
            // repository.
            return runCatching { GitRepository(builder.build(), rootDir) }.getOrNull()
        }
    }
}
