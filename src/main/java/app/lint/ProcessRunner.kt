/*
 * Runs an outside command as a child process on the IO dispatcher and returns its exit code,
 * stdout and stderr as a ProcessResult, or throws a RunnerFailure. The process starts in
 * spec.directory and its stdin is closed at once. Two daemon threads drain the output streams
 * while the calling thread waits up to the timeout. The finally block always kills the process and
 * its descendants.
 */
package app.lint

import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Runs an outside program. */
interface ProcessRunner {
    /** Runs [spec] to its end; throws [RunnerFailure.RunnerTimeout] past [timeout], [RunnerFailure] when it cannot start. */
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult
}

/** Why a program could not give a result. */
open class RunnerFailure(message: String) : Exception(message) {
    /** The program ran past its time and was ended. */
    class RunnerTimeout(message: String) : RunnerFailure(message)
}

/** Runs the program as a real process in its folder, reading stdout and stderr, and ends it at the timeout. */
class DefaultProcessRunner : ProcessRunner {
    /**
     * runInterruptible turns coroutine cancellation into a thread interrupt, which breaks waitFor
     * or join and goes straight to the finally block.
     */
    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult = runInterruptible(Dispatchers.IO) {
        val process = try {
            ProcessBuilder(spec.command).directory(spec.directory.toFile()).start()
        } catch (e: IOException) {
            throw RunnerFailure(e.message ?: "it did not start")
        }
        // With stdin closed, a program that reads its input gets end-of-input at once instead of
        // waiting.
        process.outputStream.close()
        var errors = ""
        // Each stream is read on its own thread so a full pipe on either cannot stall the process;
        // ending the process closes the streams, and what was read then is not used.
        val errorReader = thread(isDaemon = true) { runCatching { errors = process.errorStream.bufferedReader().readText() } }
        var output = ""
        val outputReader = thread(isDaemon = true) { runCatching { output = process.inputStream.bufferedReader().readText() } }
        try {
            if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                // Only the first word of the command is named, e.g. "ruff ran past 1m" for a 60 s
                // timeout.
                throw RunnerFailure.RunnerTimeout("${spec.command.first()} ran past $timeout")
            }
            // Both readers are joined after the exit so that output and errors hold the full text
            // before the result is built.
            outputReader.join()
            errorReader.join()
            // waitFor returned true, so the process has exited and exitValue does not throw.
            ProcessResult(process.exitValue(), output, errors)
        } finally {
            // Also on cancellation: the program and what it started are ended, so no child keeps the pipes open.
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
    }
}
