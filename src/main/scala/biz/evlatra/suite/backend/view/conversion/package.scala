/*
 * Gives the conversion package its aliases: three other names for NamedLens, plain string and
 * sequence names for paths, filters and columns, the lens constraint types from the ontopic
 * package, and Condition and ConditionInput under further names.
 */
package biz.evlatra.suite.backend.view

import biz.evlatra.suite.backend.view.ontopic.{Constraint, LensForeignKey}

/**
 * Other names of the converted lens and of the types its fields and the conversion steps use.
 */
package object conversion {
  type LensSpec = NamedLens
  type LensDef = NamedLens
  type OntopLensDefinition = NamedLens

  type NormalizedPath = Seq[String]
  type FilterExpression = String
  type OntopHiddenColumn = String
  type OntopRelation = Seq[String]
  type OntopColumnPrefix = String

  /**
   * These point at the ontopic types, so both packages share one constraint model.
   */
  type UniqueConstraint = Constraint.UniqueConstraint
  type OtherFunctionalDependency = Constraint.FunctionalDependency
  type ForeignKey = LensForeignKey
  type NonNullConstraint = String
  type IriSafeConstraint = String
  type UniqueConstraints = ontopic.UniqueConstraints
  type OtherFunctionalDependencies = ontopic.FunctionalDependencies
  type ForeignKeys = ontopic.ForeignKeys
  type NonNullConstraints = ontopic.NonNullConstraints
  type IriSafeConstraints = ontopic.IriSafeConstraints

  type OntopicAddedColumn = ontopic.OntopicAddedColumn
  type Transformer = Condition
  type ConversionValue = ConditionInput
  type ValueExpression = ConditionInput
}
