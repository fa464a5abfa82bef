/*
 * Exception holding only a caller-supplied message; no cause is passed to its parent.
 */
package biz.evlatra.suite.backend.mapping.conversion

class NotSupportedMappingPatternException(message: String) extends Exception(message)
