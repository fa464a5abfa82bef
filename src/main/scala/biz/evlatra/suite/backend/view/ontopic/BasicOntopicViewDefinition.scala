/*
 * Describes one view by its name and the relation it is built on, both given as sequences of name
 * parts. It adds an optional filter, its column changes, and optional groups of constraints and
 * keys, which are None when the view declares none of that kind.
 */
package biz.evlatra.suite.backend.view.ontopic

case class BasicOntopicViewDefinition(name: Seq[String],
                                      baseRelation: Seq[String],
                                      filter: Option[ViewFilter],
                                      columns: IncLensColumns,
                                      uniqueConstraints: Option[UniqueConstraints],
                                      otherFunctionalDependencies: Option[FunctionalDependencies],
                                      foreignKeys: Option[ForeignKeys],
                                      nonNullConstraints: Option[NonNullConstraints],
                                      iriSafeConstraints: Option[IriSafeConstraints]) extends ViewDefinition
