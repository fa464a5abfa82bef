package biz.evlatra.suite.backend.view.ontopic

/**
 * The integrity constraints a lens declares; column names are given as in the lens.
 */
object Constraint {
  case class UniqueConstraint(name: String, determinants: Seq[String], isPrimaryKey: Boolean)
  case class FunctionalDependency(determinants: Seq[String], dependents: Seq[String])
  type ForeignKey = LensForeignKey
  type NonNullConstraint = String
  type IRISafeConstraint = String
}
