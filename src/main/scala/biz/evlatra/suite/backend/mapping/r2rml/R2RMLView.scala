/*
 * Holds an SQL query and its optional SQL version as one kind of LogicalTable.
 */
package biz.evlatra.suite.backend.mapping.r2rml

case class R2RMLView(
  sqlQuery: String,
  sqlVersion: Option[String])
  extends LogicalTable
