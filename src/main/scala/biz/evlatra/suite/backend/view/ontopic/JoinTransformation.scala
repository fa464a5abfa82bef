/*
 * Lists the tables or views to join, the column prefixes, and the equality join conditions.
 */
package biz.evlatra.suite.backend.view.ontopic

case class JoinTransformation(
                               relations: Seq[TableOrView],
                               columnPrefixes: Seq[ColumnPrefix],
                               onEquality: Seq[JoinOnEqualityCondition])
