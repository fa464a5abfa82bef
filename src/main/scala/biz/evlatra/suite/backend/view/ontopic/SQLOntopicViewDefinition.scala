package biz.evlatra.suite.backend.view.ontopic

/**
 * The same fields as OntopicSQLLens.
 */
case class SQLOntopicViewDefinition(name: Seq[String], query: String, uniqueConstraints: Option[UniqueConstraints], otherFunctionalDependencies: Option[FunctionalDependencies], foreignKeys: Option[ForeignKeys], nonNullConstraints: Option[NonNullConstraints], iriSafeConstraints: Option[IRISafeConstraints]) extends ViewDefinition
