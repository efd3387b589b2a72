package app.lint

import com.altatix.linter.LintRule
import com.altatix.linter.ScanMatch
import com.altatix.linter.ScanResult
import java.nio.file.Files
import java.nio.file.Path

/**
 * Counts what a rule matches across the files already in the folder, and gives up to
 * [MAX_EXAMPLES] examples for the reply to cite.
 *
 * A rule that matches too large a share of the folder's lines gets a note shown to the reader,
 * not a refusal.
 */
object FileScanner {
  private const val MAX_EXAMPLES = 40
  internal const val MAX_FILE_BYTES = 400_000L
  // Folders with fewer lines than this are never judged too broad.
  private const val BROAD_MIN_LINES = 200
  private const val BROAD_MAX_RATE = 0.05 // 5% of the folder's lines

  /** Applicable files considered at most; later ones are not read. */
  private const val MAX_FILES = 800

  fun scan(root: Path, files: List<String>, rule: LintRule): ScanResult {
    val examples = mutableListOf<ScanMatch>()
    var hits = 0
    var scanned = 0
    var lines = 0
    // The cap counts applicable files only, so files skipped as unreadable or too large still use
    // up a place.
    for (path in files.asSequence().filter { isApplicable(rule, it) }.take(MAX_FILES)) {
      // Missing, non-regular, unreadable or over-size files are skipped and add nothing to scanned
      // or lines.
      val content = readSafely(root, path) ?: continue
      val file = SourceFile(path, content)
      scanned++
      lines += file.lines.size
      val found = try {
        rule.check.findHits(file)
      } catch (e: RuleFailure) {
        // The rule cannot run: report what was counted so far, with the failure as the note.
        return ScanResult(examples, hits, scanned, lines, listOf(e.message ?: ""))
      }
      hits += found.size
      for (hit in found) {
        // Every hit is counted, but only the first MAX_EXAMPLES become examples; a hit line
        // outside the file gives an empty excerpt.
        if (examples.size < MAX_EXAMPLES) examples += ScanMatch(path, hit.line, file.lines.getOrNull(hit.line - 1)?.trim().orEmpty())
      }
    }

    // For example, 1000 lines and 51 hits exceeds the 50 allowed and gets the note, while a
    // 199-line folder never does.
    val notes = if (lines >= BROAD_MIN_LINES && hits > lines * BROAD_MAX_RATE) {
      listOf("it matches $hits of $lines lines in the folder: too broad to be about one construct")
    } else emptyList()
    return ScanResult(examples, hits, scanned, lines, notes)
  }

  private fun readSafely(root: Path, path: String): String? = runCatching {
    val file = root.resolve(path)
    if (Files.isRegularFile(file) && Files.size(file) <= MAX_FILE_BYTES) Files.readString(file) else null
  }.getOrNull()

  /** Same applicability the per-file lint uses. */
  private fun isApplicable(rule: LintRule, path: String) = rule.appliesTo(path)
}
