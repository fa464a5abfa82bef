/*
 * Provides a loan helper that runs a function and then closes its resource, and an IRI check built
 * on Jena's IRI factory. The check returns either an InvalidIRIError or the input string.
 */
package biz.evlatra.suite.backend.utils

import org.apache.jena.iri.IRIFactory

object IriChecks {
  def using[A <: AutoCloseable, R](
      closeable: A
  )(function: A => R): R = {
    var succeeded = false
    try {
      val result = function(closeable)
      succeeded = true
      result
    } finally {
      try {
        if (closeable != null) closeable.close()
      } catch {
        // a failing close is only reported when the body itself succeeded
        case e: Exception => if (succeeded) throw e
      }
    }
  }

  def validateIri(iriString: String, requireAbsolute: Boolean): Either[InvalidIRIError, String] = {
    val factory = new IRIFactory()
    factory.useSpecificationIRI(true)
    factory.allowUnwiseCharacters()
    val iri = factory.create(iriString)
    // The false flag leaves warnings out, so only errors reject the string, and just the first
    // violation's short message is reported.
    if (iri.hasViolation(false))
      Left(InvalidIRIError("Bad IRI: " + iri.violations(false).next.getShortMessage))
    else if (requireAbsolute && !iri.isAbsolute)
      Left(InvalidIRIError("Bad IRI: Not an absolute iri"))
    else
      // The input string is returned as given, not a parsed or normalized form.
      Right(iriString)
  }
}
