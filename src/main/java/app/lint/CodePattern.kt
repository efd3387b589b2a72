package app.lint

import com.altatix.astgrep.Strictness

/** TODO(pattern engine): a code pattern parsed with a language's grammar. */
class CodePattern private constructor() : PatternFlags() {
    companion object {
        fun create(language: String, pattern: String): PatternFlags = TODO()
        fun create(language: String, context: String, strictness: Strictness, selector: String?): PatternFlags = TODO()
    }
}
