/*
 * Models a subject map whose subject is a single fixed constant term.
 */
package biz.evlatra.suite.backend.mapping
package r2rml

case class ConstantValuedSubjectMap(
    constant: ConstantTerm, // IRI or BlankNode
    classes: Seq[IRI],
    graphMaps: Seq[GraphMap]
) extends BaseCondition with SubjectMap
