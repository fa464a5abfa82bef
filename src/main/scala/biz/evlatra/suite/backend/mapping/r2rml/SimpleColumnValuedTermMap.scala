/*
 * Term map whose value comes from a named column, with optional term type, language and datatype.
 */
package biz.evlatra.suite.backend.mapping.r2rml

case class SimpleColumnValuedTermMap(
    column: String,
    termType: Option[R2RMLTermType],
    language: Option[String],
    datatype: Option[String]
  )  extends TermMap
