/*
 * A runtime exception that carries an integer code alongside its message.
 */
package app.lint

class CodedException(val code: Int, override val message: String) : RuntimeException(message)
