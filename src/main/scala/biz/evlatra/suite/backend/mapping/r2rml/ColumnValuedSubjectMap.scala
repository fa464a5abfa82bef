/*
 * Models a subject map whose subject value is taken from one named column.
 */
package biz.evlatra.suite.backend.mapping
package r2rml

case class ColumnValuedSubjectMap(
    column: String,
    classes: Seq[IRI],
    termType: Option[NonConstantValuedTermType],
    graphMaps: Seq[GraphMap]
) extends BaseCondition with NonConstantValuedSubjectMap
