/*
 * Subject map whose value comes from a template string, also holding class names, an optional term
 * type and graph term maps.
 */
package biz.evlatra.suite.backend.mapping.r2rml

case class TemplateValuedSubjectMap (
    template: String,
    classes: Seq[String],
    termType: Option[R2RMLTermType],
    graphMaps: Seq[TermMap])
  extends TermMap
  with NonConstantValuedSubjectMap
