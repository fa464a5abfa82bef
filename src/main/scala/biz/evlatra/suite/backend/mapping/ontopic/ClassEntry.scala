package biz.evlatra.suite.backend.mapping.ontopic

/**
 * Membership in the default graph is a flag kept apart from the named graphs in graphs.
 */
case class ClassEntry(
  id: String,
  source: Source,
  override val subject: SubjectTerm,
  class_ : PredicateTerm,
  isIncludedInDefaultGraph: Boolean,
  graphs: Option[Set[GraphTerm]],
) extends HasSubject
