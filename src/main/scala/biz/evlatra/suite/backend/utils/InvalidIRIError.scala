/*
 * Wraps the text of an IRI validation failure as a HasMessage value.
 */
package biz.evlatra.suite.backend.utils

case class InvalidIRIError(message: String) extends HasMessage
