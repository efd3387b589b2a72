package app.lint

/** A project linter that could not give a report, with a sentence saying why. */
class LinterException(message: String) : RuntimeException(message)
