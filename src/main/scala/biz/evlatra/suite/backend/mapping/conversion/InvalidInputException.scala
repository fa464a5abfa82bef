/*
 * Exception carrying a caller-supplied message, passed straight to the base Exception.
 */
package biz.evlatra.suite.backend.mapping.conversion

class InvalidInputException(message: String) extends Exception(message)
