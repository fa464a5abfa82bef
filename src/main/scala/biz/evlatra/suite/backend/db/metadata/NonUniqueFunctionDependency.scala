package biz.evlatra.suite.backend.db.metadata

/** Cardinality/uniqueness constraint */
// XXX: rename to InclusionDependency?
// XXX: replace determinants/dependents with lhs/rhs (left-/right-hand side)?
case class NonUniqueFunctionDependency(val determinants: Seq[AttributeRef],
                                       val dependents: Seq[AttributeRef])
