/*
 * Holds a basic lens being built, with a parent relation, an optional filter and added columns,
 * and turns it into an OntopicBasicLens once the target name is known.
 */
package biz.evlatra.suite.backend.mapping.conversion

import it.unibz.inf.ontop.dbschema.QuotedID
import biz.evlatra.suite.backend.view.conversion.Condition
import biz.evlatra.suite.backend.view.ontopic.{OntopicAddedColumn, OntopicBasicLens, IncLensColumns}

case class TmpBasicLens(
                         parentRelation: Seq[QuotedID],
                         filter: Option[Condition],
                         addedColumns: Set[OntopicAddedColumn],
                         mayConflictWithParentAttribute: QuotedID => Boolean,
                       ) extends ConversionMarker {

  /**
   * Converting the added-column set to a Seq follows the set's iteration order, not the order the
   * columns were added.
   */
  def generateBaseLens(target: Seq[QuotedID]): OntopicBasicLens = OntopicBasicLens(
    target.map(_.getSQLRendering),
    parentRelation.map(_.getSQLRendering),
    filter,
    IncLensColumns(addedColumns.toSeq, Nil),
    None,
    None,
    None,
    None,
    None,
  )

}
