/*
 * Error for a connection that could not be opened or queried.
 */
package biz.evlatra.suite.backend.db.connection

case class InvalidConnectionError(message: String) extends ConnectionError
