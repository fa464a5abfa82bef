package biz.evlatra.suite.backend.view.ontopic

/**
 * Only query has a concrete type; the other fields accept any element type, so users must check
 * contents.
 */
case class SQLOntopicViewDefinition(name: Seq[_], query: String, uniqueConstraints: Option[_], otherFunctionalDependencies: Option[_], foreignKeys: Option[_], nonNullConstraints: Option[_], iriSafeConstraints: Option[_]) extends ViewDefinition
