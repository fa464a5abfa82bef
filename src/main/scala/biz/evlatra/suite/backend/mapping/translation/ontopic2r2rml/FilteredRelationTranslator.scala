/*
 * Builds a logical table for a relation source, adding a WHERE clause when there are filter
 * conditions. The caller-supplied translateValue renders each filter value, and the SQL waits for
 * all of them to finish.
 */
package biz.evlatra.suite.backend.mapping.translation.ontopic2r2rml

import biz.evlatra.suite.backend.view.conversion.QuotationHelper._
import biz.evlatra.suite.backend.mapping.ontopic._
import biz.evlatra.suite.backend.mapping.r2rml.{BaseTable, LogicalTable, R2RMLView}

import scala.concurrent.{ExecutionContext, Future}

abstract class FilteredRelationTranslator(schemaName: String) extends ViewTranslator {

  def translateFiltered(source: Source, set: Set[FilterCondition], translateValue: (String, String) => Future[String])(implicit context: ExecutionContext): Future[LogicalTable] = {
    source match {
      case RelationSource(relationName, filterCondition) =>
        // The results form a Set, so identical rendered conditions merge and their order is not
        // fixed. The source's own filterCondition is then added. Example: `a = 1` plus `b > 2`
        // becomes `SELECT * FROM <name> WHERE a = 1 AND b > 2`. With nothing to add, the empty
        // string is dropped and a BaseTable is returned.
        val conditions = Future.sequence {
          set.map { case FilterCondition(column, value) =>
            translateValue(column, value).map(value => f"$column = $value")
          }
        }
        (conditions.map(_ ++ filterCondition.toSeq)
          .map(conds => Option(conds.mkString(" AND ")).filter(_.nonEmpty))
          .map(_.map(where => R2RMLView(f"SELECT * FROM ${quotedName(relationName)} WHERE $where", Option.empty)))
          .map(_.getOrElse(BaseTable(quotedName(relationName))))
          )
    }
  }

  /**
   * Each name part is quoted against the schema, then the parts are joined with dots.
   */
  private def quotedName(relationName: Seq[String]): String =
    quoteAll(relationName, schemaName) mkString "."

}
