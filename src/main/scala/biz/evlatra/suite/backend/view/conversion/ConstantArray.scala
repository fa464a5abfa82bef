/*
 * Holds an ordered list of literal strings as one conversion value.
 */
package biz.evlatra.suite.backend.view.conversion

case class ConstantArray(values: Seq[String]) extends ConversionValue
