package biz.evlatra.suite.backend.mapping

/**
 * Names the R2RML model uses for the types that hold them.
 */
package object r2rml {
  type IRI = String
  type R2RMLTermType = TermType.Value
  type NonConstantValuedTermType = R2RMLTermType
  type GraphMap = TermMap
  type PredicateMap = TermMap
  type ObjectMap = TermMap
  type NonConstantValuedTermMap = TermMap
  type BaseCondition = TermMap
  type BaseTransformation = LogicalTable
  type Transformable = ConstantTerm
}
