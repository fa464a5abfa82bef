/*
 * Holds the specification of a basic lens as a LensSpec: its name path, base relation, optional
 * filter, columns and optional lists of constraints.
 */
package biz.evlatra.suite.backend.view.conversion

case class BasicLens(
  name: Seq[String],
  baseRelation: Seq[String],
  filterExpression: Option[String],
  columns: OntopIncLensColumns,
  uniqueConstraints: Option[Seq[UniqueConstraint]],
  otherFunctionalDependencies: Option[Seq[OtherFunctionalDependency]],
  foreignKeys: Option[Seq[ForeignKey]],
  nonNullConstraints: Option[Seq[NonNullConstraint]],
  iriSafeConstraints: Option[Seq[IriSafeConstraint]]
) extends LensSpec
