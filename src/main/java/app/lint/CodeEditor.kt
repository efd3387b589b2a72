/*
 * Gives checked file operations on the open folder. readFile returns text with a SHA-256 hex
 * version, and save and delete re-read the file and compare versions before writing. Writes are
 * serialized on the editor instance, and every path goes through resolve.
 */
package app.lint

import com.altatix.codewriter.Author
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Creates, reads, saves and deletes files of the open folder. Every file read has a version (a
 * hash of its bytes); a save or delete is made against the version it was read at, and refused
 * with code 409 when the file has changed since.
 */
class CodeEditor(private val root: Path) {

    /** A file's text and its version. */
    data class FileContent(val path: String, val text: String, val version: String)

    /** Creates [path] with [content]; refused with 409 when the file is already there. */
    fun create(path: String, content: String, author: Author): FileContent = synchronized(this) {
        val file = resolve(path)
        /**
         * The existence check and the write are both inside synchronized(this), so two creates
         * through the same editor cannot both pass the check.
         */
        if (Files.exists(file)) throw CodedException(409, "$path is already there.")
        Files.createDirectories(file.parent)
        Files.writeString(file, content)
        /**
         * The file is read back from disk, so the caller gets the new version to pass to its next
         * save.
         */
        readFile(path)
    }

    /** The file's text and version; 404 when there is no such file. */
    fun readFile(path: String): FileContent {
        val file = resolve(path)
        if (!Files.isRegularFile(file)) throw CodedException(404, "There is no file $path.")
        val bytes = Files.readAllBytes(file)
        return FileContent(path, String(bytes, Charsets.UTF_8), versionOf(bytes))
    }

    /** Replaces the text of [path], read at [version], with [content]. */
    fun save(path: String, content: String, version: String, author: Author): FileContent = synchronized(this) {
        // requireVersion reads the file first, so a missing file fails with 404 before anything is
        // written.
        requireVersion(path, version)
        Files.writeString(resolve(path), content)
        readFile(path)
    }

    /** Deletes [path], read at [version]. */
    fun delete(path: String, version: String, author: Author) = synchronized(this) {
        requireVersion(path, version)
        Files.delete(resolve(path))
    }

    private fun requireVersion(path: String, version: String) {
        if (readFile(path).version != version) {
            throw CodedException(409, "$path has changed since it was read.")
        }
    }

    /** Only paths inside the open folder are touched. */
    private fun resolve(path: String): Path {
        // normalize removes ".." segments before the startsWith check. For example, root /w with
        // path ../x resolves to /x and is refused with 400. An empty path resolves to the root
        // itself and is refused too.
        val base = root.toAbsolutePath().normalize()
        val file = base.resolve(path).normalize()
        if (!file.startsWith(base) || file == base) throw CodedException(400, "$path is outside the open folder.")
        return file
    }

    /**
     * Each byte becomes two lowercase hex digits, so a version is always 64 characters.
     */
    private fun versionOf(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
