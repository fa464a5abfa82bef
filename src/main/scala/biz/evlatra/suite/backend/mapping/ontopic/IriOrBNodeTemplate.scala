package biz.evlatra.suite.backend.mapping.ontopic

/**
 * Unlike the column, constant and dictionary forms, this is no SimpleTerm; it gets termType only
 * via TermTyped.
 */
case class IriOrBNodeTemplate(
  template: String,
  bindings: Map[String, String],
  override val termType: TermType,
) extends TermTyped with PredicateTerm with SubjectTerm
