/*
 * Exception that takes the given error as its cause, which also supplies its message.
 */
package biz.evlatra.suite.backend.http.provider

case class InvalidPayload(error: Exception) extends Exception(error)
