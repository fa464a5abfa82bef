/*
 * Immutable view specification extending OntopicViewSpec that is defined by a raw SQL query
 * string.
 */
package biz.evlatra.suite.backend.view.ontopic

/**
 * It has no filter or columns fields, so only name, query and the optional constraint lists are
 * carried.
 */
case class OntopicSQLLens(override val name: Seq[OntopicColumnName],
                          query: String,
                          uniqueConstraints: Option[Seq[OntopicUniqueConstraint]],
                          otherFunctionalDependencies: Option[Seq[OntopicFunctionalDependency]],
                          foreignKeys: Option[Seq[OntopicForeignKey]],
                          nonNullConstraints: Option[Seq[String]],
                          iriSafeConstraints: Option[Seq[OntopicIriSafeConstraint]],
                         ) extends OntopicViewSpec
