/*
 * Immutable view specification extending OntopicViewSpec that describes a view over a base
 * relation, with an optional filter, its columns and optional constraint lists.
 */
package biz.evlatra.suite.backend.view.ontopic

/**
 * Each constraint field is an Option, so None stays distinct from Some of an empty Seq.
 */
case class OntopicBasicLens(override val name: Seq[OntopicColumnName],
                            baseRelation: Seq[OntopicColumnName],
                            filter: Option[ViewFilter],
                            columns: IncLensColumns,
                            uniqueConstraints: Option[Seq[OntopicUniqueConstraint]],
                            otherFunctionalDependencies: Option[Seq[OntopicFunctionalDependency]],
                            foreignKeys: Option[Seq[OntopicForeignKey]],
                            nonNullConstraints: Option[Seq[String]],
                            iriSafeConstraints: Option[Seq[OntopicIriSafeConstraint]],
                           ) extends OntopicViewSpec
