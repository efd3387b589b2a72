/*
 * Defines the contract between a review and each analyzer, and the input a review passes to it. An
 * analyzer overrides one of analyze or analyzeSuspend. The default of the other bridges to it on
 * the analyzer's dispatcher: runBlocking when the caller is blocking, withContext when it is
 * suspended.
 */
package app.lint

import com.altatix.staticanalysis.AnalyzerResult
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * One analyzer of a review. An analyzer implements either [analyze] or [analyzeSuspend]; each
 * default runs the other.
 */
interface Analyzer {
    val id: String
    val name: String

    /** Whether the analyzer reads a file with this path. */
    fun appliesTo(path: String): Boolean = true

    /**
     * An analyzer must override at least one of the two methods, because overriding neither leaves
     * the two defaults calling each other without end.
     */
    fun analyze(input: AnalysisInput, isCancelled: () -> Boolean): AnalyzerResult =
        runBlocking(dispatcher()) { analyzeSuspend(input, isCancelled) }

    /**
     * withContext moves the blocking analyze onto the analyzer's dispatcher, IO by default, so a
     * suspended review does not block its own thread.
     */
    suspend fun analyzeSuspend(input: AnalysisInput, isCancelled: () -> Boolean): AnalyzerResult =
        withContext(dispatcher()) { analyze(input, isCancelled) }

    /** Where the review runs this analyzer. */
    fun dispatcher(): CoroutineDispatcher = Dispatchers.IO

    /** Whether the review may call [analyze] on a thread it blocks. */
    fun isBlockingAllowed(): Boolean = true
}

/**
 * What a review hands each analyzer: the open folder, the changed files, optionally the revision
 * ([commit] or [ref]) the rules are read at and in-memory contents that stand for the files, and
 * the folder under the checkout's root that is reviewed.
 */
data class AnalysisInput(
    val projectDir: Path?,
    val files: List<ProjectFile> = emptyList(),
    val commit: String? = null,
    val ref: String? = null,
    val inlineSources: Map<String, String>? = null,
    val rootDir: String = "",
)

/** One changed file: its path under the open folder, its lines, and the 1-based lines that changed. */
data class ProjectFile(val path: String, val lines: List<String>, val changedLines: List<Int>)
