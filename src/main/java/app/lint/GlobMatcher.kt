package app.lint

/**
 * Turns a glob into a Kotlin [Regex] once, so matching a path costs one regex evaluation.
 *
 * Syntax: `*` matches within a segment, `**` any depth, `?` one character, and `{a,b}`
 * alternation. A pattern with no slash matches the basename, so `"*.bash"` applies at every
 * depth. A leading `./` is ignored on both the pattern and the path, and a leading `/` on the
 * pattern.
 */
class GlobMatcher(private val pattern: String) {
  private val normalized = pattern.trim().removePrefix("./")
  private val basenameOnly = !normalized.contains('/')
  /**
   * The leading `/` is removed only after basenameOnly is set, so `/x.kt` is matched against the
   * whole path.
   */
  private val regex = Regex(toRegexString(normalized.removePrefix("/")))

  /**
   * A leading `/` on the path is kept, so it never matches a pattern anchored at the root.
   */
  fun matches(path: String): Boolean = regex.matches(
    (if (basenameOnly) path.removePrefix("./").substringAfterLast('/') else path.removePrefix("./"))
  )

  override fun toString(): String = pattern

  private companion object {
    fun toRegexString(glob: String): String {
      val out = StringBuilder()
      var i = 0
      var groupDepth = 0
      while (i < glob.length) {
        val c = glob[i]
        when {
          glob.startsWith("**/", i) -> { out.append("(?:.*/)?"); i += 2 }
          // With the loop's increment, this skips both stars.
          glob.startsWith("**", i)  -> { out.append(".*"); i++ }
          c == '*' -> out.append("[^/]*")
          c == '?' -> out.append("[^/]")
          c == '{' -> { out.append("(?:"); groupDepth++ }
          // A `}` or `,` outside a group is kept literal.
          c == '}' && groupDepth > 0 -> { out.append(")"); groupDepth-- }
          c == ',' && groupDepth > 0 -> out.append("|")
          else -> out.append(Regex.escape(c.toString()))
        }
        i++
      }
      // Close any group the pattern left open.
      repeat(groupDepth) { out.append(")") }
      return out.toString()
    }
  }
}
