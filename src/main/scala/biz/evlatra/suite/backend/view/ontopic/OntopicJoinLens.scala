/*
 * Immutable view specification extending OntopicViewSpec whose rows come from a JoinTransformation
 * instead of a single base relation, with the same filter, column and constraint fields.
 */
package biz.evlatra.suite.backend.view.ontopic

/**
 * Non-null constraints are plain strings, while every other constraint list uses its own typed
 * element.
 */
case class OntopicJoinLens(override val name: Seq[OntopicColumnName],
                           join: JoinTransformation,
                           filter: Option[ViewFilter],
                           columns: IncLensColumns,
                           uniqueConstraints: Option[Seq[OntopicUniqueConstraint]],
                           otherFunctionalDependencies: Option[Seq[OntopicFunctionalDependency]],
                           foreignKeys: Option[Seq[OntopicForeignKey]],
                           nonNullConstraints: Option[Seq[String]],
                           iriSafeConstraints: Option[Seq[OntopicIriSafeConstraint]]
                          ) extends OntopicViewSpec
