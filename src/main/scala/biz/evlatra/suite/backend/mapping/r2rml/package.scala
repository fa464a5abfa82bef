package biz.evlatra.suite.backend.mapping

/**
 * Names the R2RML model uses for the types that hold them.
 */
package object r2rml {
  type IRI = String
  type R2RMLTermType = TermType.Value
  type NonConstantValuedTermType = R2RMLTermType
  type TermMap = TermMap2
  type GraphMap = TermMap2
  type PredicateMap = TermMap2
  type ObjectMap = TermMap2
  type NonConstantValuedTermMap = TermMap2
  type BaseCondition = TermMap2
  type BaseTransformation = LogicalTable
  type Transformable = ConstantTerm
}
