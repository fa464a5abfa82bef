/*
 * Declares an exception type whose only state is its message.
 */
package biz.evlatra.suite.backend.db.metadata

/**
 * The message goes straight to Exception, so getMessage returns it.
 */
class InvalidInputError(message: String) extends Exception(message)
