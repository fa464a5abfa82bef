package biz.evlatra.suite.backend.mapping.ontopic

/**
 * The template is stored unparsed; nothing here validates its syntax.
 */
case class LiteralTemplate(val template: String,
                           val datatype: Option[String],
                           val language: Option[String],
                           val termType: TermType) extends MappedTerm
