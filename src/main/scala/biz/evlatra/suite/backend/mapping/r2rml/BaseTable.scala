/*
 * Represents a transformation whose source is one table, identified by name.
 */
package biz.evlatra.suite.backend.mapping
package r2rml

case class BaseTable(tableName: String) extends BaseTransformation
