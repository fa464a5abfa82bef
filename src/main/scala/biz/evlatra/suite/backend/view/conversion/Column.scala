/*
 * Wraps a column name as a conversion value, which Concat casts to a string.
 */
package biz.evlatra.suite.backend.view.conversion

case class Column(value: String) extends ConversionValue
