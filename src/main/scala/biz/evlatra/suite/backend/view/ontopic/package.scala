/*
 * Declares the aliases that lens spec fields are typed with. Names and qualified names are plain
 * strings and string sequences, transformation pipes and filters are the conversion package's
 * Transformation and Condition, and constraints come from the Constraint object.
 */
package biz.evlatra.suite.backend.view

import biz.evlatra.suite.backend.view.conversion.{Condition, Transformation}

/**
 * Names the lens spec files use for their field types.
 */
package object ontopic {
  type OntopicColumnName = String
  type QN = Seq[OntopicColumnName]
  type R2RMLRelationName = Seq[String]
  type TableOrView = Seq[String]
  type ColumnPrefix = String
  type JoinOnEqualityCondition = Equality
  type AddedColumn = OntopicAddedColumn
  type ColumnTransformationPipe = Transformation
  type ViewFilter = Condition
  type FilterTransformation = Condition

  type OntopicUniqueConstraint = Constraint.UniqueConstraint
  type LensUniqueConstraint = Constraint.UniqueConstraint
  type OntopicFunctionalDependency = Constraint.FunctionalDependency
  type LensFunctionalDependency = Constraint.FunctionalDependency
  type OntopicForeignKey = Constraint.ForeignKey
  type OntopicIriSafeConstraint = Constraint.IRISafeConstraint

  /**
   * The plural names are sequences of the single constraint types; IRISafeConstraints is only
   * another spelling of IriSafeConstraints.
   */
  type UniqueConstraints = Seq[Constraint.UniqueConstraint]
  type FunctionalDependencies = Seq[Constraint.FunctionalDependency]
  type ForeignKeys = Seq[Constraint.ForeignKey]
  type NonNullConstraints = Seq[Constraint.NonNullConstraint]
  type IriSafeConstraints = Seq[Constraint.IRISafeConstraint]
  type IRISafeConstraints = IriSafeConstraints
}
