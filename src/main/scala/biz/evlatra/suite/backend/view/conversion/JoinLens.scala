/*
 * Plain data holder describing a lens built from a join, with an optional filter and optional
 * constraint sets; it carries no behaviour of its own.
 */
package biz.evlatra.suite.backend.view.conversion

case class JoinLens(
    name: NormalizedPath,
    join: OntopJoinTransformer,
    filterExpression: Option[FilterExpression],
    columns: OntopIncLensColumns,
    uniqueConstraints: Option[UniqueConstraints],
    otherFunctionalDependencies: Option[OtherFunctionalDependencies],
    foreignKeys: Option[ForeignKeys],
    nonNullConstraints: Option[NonNullConstraints],
    iriSafeConstraints: Option[IriSafeConstraints]) extends LensSpec
