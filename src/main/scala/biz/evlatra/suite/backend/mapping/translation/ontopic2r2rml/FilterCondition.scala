/*
 * A filter that pairs a column name with its raw value.
 */
package biz.evlatra.suite.backend.mapping.translation.ontopic2r2rml

case class FilterCondition(column: String, value: String)
