/*
 * Describes a named lens defined by a SQL query, with optional lists of unique,
 * functional-dependency, foreign-key, non-null and IRI-safe constraints.
 */
package biz.evlatra.suite.backend.view.conversion

import biz.evlatra.suite.backend.view.ontopic._
import cats.implicits._

/**
 * The name is a sequence of parts rather than one string.
 */
case class SQLLens(
                    name: Seq[String],
                    query: String,
                    uniqueConstraints: Option[Seq[Constraint.UniqueConstraint]],
                    otherFunctionalDependencies: Option[Seq[Constraint.FunctionalDependency]],
                    foreignKeys: Option[Seq[Constraint.ForeignKey]],
                    nonNullConstraints: Option[Seq[Constraint.NonNullConstraint]],
                    iriSafeConstraints: Option[Seq[Constraint.IRISafeConstraint]]
                  ) extends NamedLens
