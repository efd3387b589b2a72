package app.lint

import com.altatix.client.linter.LintBrokenRule
import com.altatix.client.linter.LintRuleSummary
import com.altatix.client.linter.LintRuleTrial
import com.altatix.client.linter.LintRules
import com.altatix.client.linter.LintScan
import com.altatix.client.linter.LintScanProgress
import com.altatix.linter.LintRule
import com.altatix.linter.rule.LoadedRules
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lists, tries, saves, and deletes the lint rules of the open folder, and runs scans over it,
 * publishing their progress.
 */
class LintRuleService(
    private val rootProvider: () -> Path?,
    private val listFiles: suspend () -> List<String>,
    private val ruleStore: RuleService,
    private val clock: () -> Long = System::currentTimeMillis,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    // Reads one file's text, or null when it is not a readable file or is too large.
    private val fileReader: (Path) -> String? = ::readFileSnapshot,
) : AutoCloseable {
    // Runs the scans; cancelled on close.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    // Guards the active scan and its progress; rule work runs outside it.
    private val mutex = Mutex()
    /**
     * Holds only the latest page; a reader that falls behind sees the newest page, not each one.
     */
    private val progressFlow = MutableStateFlow(
        LintScanProgress(),
    )

    private var activeScan: ScanSession? = null
    /**
     * Shared by all scans, so a new scan's pages always rank above those of the one it replaced.
     * Like activeScan, it is changed only under the mutex.
     */
    private var revision = 0L

    // Scan progress as seen from the folder that is open now.
    val linterProgress: Flow<LintScanProgress> = progressFlow.map { progress ->
        val folder = rootProvider()?.toString()
        // A page from another folder shows up as an empty page for the folder open now.
        if (progress.folder == folder) progress else LintScanProgress(folder = folder)
    }

    private fun requireRootPath(): Path = rootProvider()
        ?: throw CodedException(409, "Open a folder to write rules for it.")

    // The rules list: every readable rule and every broken one, read from the store each time.
    suspend fun loadRules(): LintRules = ruleStore.loadRules(requireRootPath()).toLintRules()

    // Checks a rule against the open folder without saving it.
    suspend fun trialRule(draft: String, paths: List<String> = emptyList()): LintRuleTrial {
        val path = requireRootPath()
        // Loads first, then runs the trial off the caller's thread.
        val files = listFiles()
        return withContext(AppDispatchers.CPU) { RuleTrialRunner.runTrial(path, files, draft, paths) }
    }

    // Saves a rule that passes its trial and returns the reloaded rules.
    suspend fun saveRule(draft: String): LintRules {
        val path = requireRootPath()
        val trial = trialRule(draft)
        if (!trial.ready) {
            throw CodedException(
                code = 422,
                message = "This rule is not saved: ${trial.problems.joinToString("; ")}.",
            )
        }
        ruleStore.fixSource(path, trial.id, trial.yaml)
        return loadRules()
    }

    // Deletes a rule and returns the reloaded rules; fails with 404 when there is no such rule.
    suspend fun deleteRule(id: String): LintRules {
        val path = requireRootPath()
        if (!ruleStore.deleteRule(path, id)) {
            throw CodedException(404, "There is no rule $id.")
        }
        return loadRules()
    }

    // Returns the progress of the scan of the open folder, or an empty page when there is none.
    suspend fun currentProgress(): LintScanProgress {
        val folder = requireRootPath().toString()
        return mutex.withLock {
            // Only the folder the author opened may see findings from this folder.
            activeScan?.takeIf { it.scanPath == folder }?.progress
        } ?: LintScanProgress(folder = folder)
    }

    // Starts a scan of the open folder and returns once it is marked scanning. A scan still
    // running in the same folder is refused; a scan of another folder is cancelled.
    suspend fun startScan(paths: List<String>): LintScanProgress {
        val path = requireRootPath()
        val allowedPaths = AllowedPaths(paths)
        val rules = ruleStore.loadRules(path).rules
        // Preparing the scan runs off the caller's thread.
        val engine = createRunner(path, rules, allowedPaths)
        // The engine is built before the lock is taken, so slow rule loading does not hold up
        // progress readers.
        val running = mutex.withLock {
            // Only a job still active in the same folder is refused. A finished or stopped scan
            // there is replaced.
            activeScan?.takeIf { it.job?.isActive == true && it.scanPath == path.toString() }?.let {
                throw CodedException(409, "A scan is still running here. Stop it first.")
            }
            // Not joined. Once activeScan changes, the old scan's pages no longer reach the
            // stream.
            activeScan?.job?.cancel()
            val startedAt = clock()
            val readyProgress = LintScanProgress(
                folder = path.toString(),
                scanId = UUID.randomUUID().toString(),
                state = "scanning",
                scanPaths = allowedPaths.roots,
                total = engine.files.size,
                startedAt = startedAt,
            )
            val scan = ScanSession(path.toString(), readyProgress, engine.createAccumulator())
            activeScan = scan
            // With no rules the scan is done at once and has found nothing.
            if (rules.isEmpty()) {
                publishProgress(
                    scan = scan,
                    progress = readyProgress.copy(
                        state = "done",
                        completedAt = startedAt,
                        findingRecord = LintScan(),
                    ),
                    updatedAt = startedAt,
                )
            } else {
                // Lazy, so the job cannot record or finish before scan.job is set and the scanning
                // page is published.
                scan.job = scope.launch(start = CoroutineStart.LAZY) {
                    recordFindings(scan, engine)
                }
                publishProgress(scan, readyProgress, startedAt)
            }
            scan
        }
        // Started only after the lock is released. The job is null when there were no rules.
        running.job?.start()
        return currentProgress()
    }

    // Stops the scan for the selected folder and ends it early.
    suspend fun stopScan(): LintScanProgress {
        val path = requireRootPath()
        val folder = path.toString()
        val scan = mutex.withLock { activeScan?.takeIf { it.scanPath == folder } }
        if (scan != null) {
            // Joined outside the mutex because the running job takes the mutex for every result,
            // so waiting while holding it would never end. Once the join returns, no further
            // results are recorded before the page is marked stopped.
            scan.job?.cancelAndJoin()
            updateScanState(scan, "stopped")
        }
        return currentProgress()
    }

    // Builds the scan engine on the default dispatcher; the folder's files are listed only when there are rules.
    private suspend fun createRunner(root: Path, rules: List<LintRule>, allowedPaths: AllowedPaths): LintRunner {
        // With no rules there is nothing to scan, so the files are not listed.
        val contributions = if (rules.isEmpty()) emptyList() else listFiles()
        return withContext(Dispatchers.Default) {
            LintRunner(
                root = root,
                rules = rules,
                files = LintRunner.selectFiles(rules, contributions, allowedPaths),
                maxPerRule = MaxFindingsPerRule,
                reader = this@LintRuleService.fileReader,
            )
        }
    }

    // Runs the scan, recording each result under the mutex and publishing progress at most once
    // per heartbeat; ends the scan as done, or as failed when it throws.
    private suspend fun recordFindings(scan: ScanSession, engine: LintRunner) {
        try {
            engine.scanFiles { resolved, path, result ->
                mutex.withLock {
                    scan.findingSink.addResult(resolved, path, result)
                    val publishedAt = clock()
                    // A clock that went backwards also publishes, so a step back cannot hold pages
                    // off until the clock catches up. The first result waits 100 ms from
                    // startedAt.
                    if (publishedAt < scan.lastReportedAt || publishedAt - scan.lastReportedAt >= FindingRecordHeartbeatMs) {
                        publishProgress(scan, scan.findingSink.toProgress(scan.progress), publishedAt)
                    }
                }
            }
            updateScanState(scan, "done")
        } catch (e: CancellationException) {
            // Cancellation is passed on as it is.
            throw e
        } catch (error: Throwable) {
            System.err.println("Linter: the scan failed. ${error::class.simpleName}: ${error.message}")
            updateScanState(scan, "failed", ScanUnavailable)
            // Errors that are not Exceptions still end the scan as failed, then go on to the
            // scope. Exceptions end here.
            if (error !is Exception) throw error
        }
    }

    // Ends a scan that is still scanning with the given state; a scan already ended is left as it is.
    private suspend fun updateScanState(scan: ScanSession, state: String, error: String? = null) {
        mutex.withLock {
            // A stop that comes after done keeps done, and a failure seen after a stop keeps
            // stopped.
            if (scan.progress.state != "scanning") return@withLock
            val updatedAt = clock()
            // Only a done page carries the finished record. Stopped and failed pages keep only the
            // progress built from the findings recorded so far.
            publishProgress(
                scan = scan,
                progress = scan.findingSink.toProgress(scan.progress).copy(
                    state = state,
                    completedAt = updatedAt,
                    findingRecord = scan.findingSink.buildScan().takeIf { state == "done" },
                    error = error,
                ),
                updatedAt = updatedAt,
            )
        }
    }

    // Each published page gets a revision above the previous one.
    private fun publishProgress(scan: ScanSession, progress: LintScanProgress, updatedAt: Long) {
        // Revisions only grow, even when the clock steps back or two pages share a millisecond.
        // With revision 1000 and updatedAt 1000 the page gets 1001; with updatedAt 5000 it gets
        // 5000.
        revision = maxOf(updatedAt, revision + 1)
        scan.progress = progress.copy(revision = revision)
        scan.lastReportedAt = updatedAt
        // A scan replaced by a newer one still updates its own page, but that page no longer
        // reaches readers.
        if (activeScan === scan) {
            // Only the active scan reaches the progress stream.
            progressFlow.value = scan.progress
        }
    }

    override fun close() {
        scope.cancel()
    }

    private fun LoadedRules.toLintRules() = LintRules(
        rules = rules.map { rule ->
            val check = rule.check
            val code = check as? CodeRule
            LintRuleSummary(
                rule.id,
                rule.title,
                rule.severity,
                check.kind,
                code?.language,
                rule.message,
                rule.file,
                rule.sentence,
            )
        },
        broken = broken.map { LintBrokenRule(it.file, it.id, it.problems) },
        off = off,
    )

    // One scan's state: its folder, latest progress, findings, and job.
    private class ScanSession(
        // The folder whose files were scanned.
        val scanPath: String,
        // The latest progress of this scan.
        var progress: LintScanProgress,
        // Collects this scan's findings.
        val findingSink: ScanAccumulator,
        // On the service scope, so stopping can wait for it.
        var job: Job? = null,
        // When progress was last published; findings are published at most every 100 ms.
        var lastReportedAt: Long = 0L,
    )

    companion object {
        private const val FindingRecordHeartbeatMs = 100L

        // The findings of one rule that a scan keeps; every finding is still counted.
        private const val MaxFindingsPerRule = 50

        // Shown when a scan fails part way.
        private const val ScanUnavailable = "The scan could not be finished. What it found before it failed is listed."

        // The largest file, in bytes, that is read.
        private const val MaxSnapshotBytes = 400_000L

        // Reads one file whole, or returns null for a folder, a missing file, one over the size cap,
        // or one that fails to read.
        private fun readFileSnapshot(path: Path): String? = try {
            // The size is checked before reading, so a file over the cap is never loaded. An
            // IOException from the size check also gives null.
            path.takeIf { Files.isRegularFile(it) && Files.size(it) <= MaxSnapshotBytes }
                ?.let { Files.readString(it) }
        } catch (_: IOException) {
            null
        }
    }
}
