/*
 * Term map whose value comes from a template string, with optional term type, language and
 * datatype.
 */
package biz.evlatra.suite.backend.mapping.r2rml

case class SimpleTemplateValuedTermMap(
    template: String,
    termType: Option[R2RMLTermType],
    language: Option[String],
    datatype: Option[String])
  extends TermMap
