package biz.evlatra.suite.backend.mapping.ontopic

import biz.evlatra.suite.backend.db.connection.SimpleTerm

/**
 * One type serves as subject and predicate, so termType carries the term kind.
 */
case class IriOrBNodeColumn(
  column: String,
  override val termType: TermType,
) extends SimpleTerm with PredicateTerm with SubjectTerm
