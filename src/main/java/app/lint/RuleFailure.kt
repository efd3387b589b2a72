package app.lint

/** Thrown when a rule's check cannot be run, with a sentence saying why. */
public class RuleFailure(message: String) : RuntimeException(message)
