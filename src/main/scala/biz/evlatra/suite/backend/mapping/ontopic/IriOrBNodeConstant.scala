package biz.evlatra.suite.backend.mapping.ontopic

import biz.evlatra.suite.backend.db.connection.SimpleTerm

/**
 * Holds a fixed value instead of a column name; serves as subject or predicate.
 */
case class IriOrBNodeConstant(
  value: String,
  override val termType: TermType,
) extends SimpleTerm with PredicateTerm with SubjectTerm
