/*
 * Pairs a column name with the expression text that defines it.
 */
package biz.evlatra.suite.backend.view.conversion

case class OntopAddedColumn(name: String, expression: String)
