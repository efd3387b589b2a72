/*
 * Declares an unchecked exception that carries only a text message.
 */
package app.lint

class RuleException(message: String) : RuntimeException(message)
