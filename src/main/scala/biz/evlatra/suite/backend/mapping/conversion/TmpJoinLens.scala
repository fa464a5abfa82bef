/*
 * Holds a join lens being built, with several parent relations, their column prefixes, the join
 * equalities, an optional filter and added columns, and turns it into an OntopicJoinLens once the
 * target name is known.
 */
package biz.evlatra.suite.backend.mapping.conversion

import it.unibz.inf.ontop.dbschema.QuotedID
import biz.evlatra.suite.backend.view.conversion.Condition
import biz.evlatra.suite.backend.view.ontopic.{Equality, OntopicAddedColumn, OntopicJoinLens, JoinTransformation, IncLensColumns}

case class TmpJoinLens(
                        parentRelations: Seq[Seq[QuotedID]],
                        columnPrefixes: Seq[String],
                        onEquality: Seq[Equality],
                        filter: Option[Condition],
                        addedColumns: Set[OntopicAddedColumn],
                        mayConflictWithParentAttribute: QuotedID => Boolean,
                      ) extends ConversionMarker {

  /**
   * Each parent name is rendered part by part, while the prefixes and equalities are passed
   * through unchanged.
   */
  def generateJoinLens(target: Seq[QuotedID]): OntopicJoinLens = OntopicJoinLens(
    target.map(_.getSQLRendering),
    JoinTransformation(
      parentRelations.map(_.map(_.getSQLRendering)),
      columnPrefixes,
      onEquality
    ),
    filter,
    IncLensColumns(addedColumns.toSeq, Nil),
    None,
    None,
    None,
    None,
    None,
  )

}
