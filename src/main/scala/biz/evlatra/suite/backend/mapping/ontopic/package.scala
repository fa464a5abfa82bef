/*
 * Short aliases for the ontopic term model: TermType is re-exported as both type and value, and
 * entry and term kinds are named by existing traits.
 */
package biz.evlatra.suite.backend.mapping

package object ontopic {
  type TermType = biz.evlatra.suite.backend.mapping.TermType.Value
  val TermType: biz.evlatra.suite.backend.mapping.TermType.type = biz.evlatra.suite.backend.mapping.TermType

  type MappingEntry = HasSubject
  type DictionaryTerm = DictionaryColumn
  type IriOrBNodeTerm = PredicateTerm
  type GraphTerm = PredicateTerm
  type OntopicTerm = TermTyped
}
