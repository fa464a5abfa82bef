/*
 * Exception holding the offending lensId, with no message passed to Exception.
 */
package biz.evlatra.suite.backend.http.provider

case class MissingLensIdDefinitionException(lensId: String) extends Exception
