/*
 * Error for connection info JSON that failed to decode.
 */
package biz.evlatra.suite.backend.db.connection

case class InvalidInfoError(message: String) extends ConnectionError
