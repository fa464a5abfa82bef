/*
 * Describes a view built from a join, an optional filter, added and hidden columns, and several
 * optional constraint lists.
 */
package biz.evlatra.suite.backend.view.ontopic

/**
 * Each constraint field is an Option, so an absent list stays distinct from an empty one.
 */
case class JoinOntopicViewDefinition(name: Seq[String],
                                     join: JoinTransformation,
                                     filter: Option[FilterTransformation],
                                     columns: IncLensColumns,
                                     uniqueConstraints: Option[Seq[LensUniqueConstraint]],
                                     otherFunctionalDependencies: Option[Seq[LensFunctionalDependency]],
                                     foreignKeys: Option[Seq[LensForeignKey]],
                                     nonNullConstraints: Option[Seq[String]],
                                     iriSafeConstraints: Option[Seq[String]]) extends ViewDefinition
