/*
 * Turns relation sources and filter conditions into logical tables, rendering each filter value
 * through a SQL query built from the relation's expanded lens. translateFiltered does the SQL
 * assembly, and translateValue supplies one value at a time. Two caches hold futures rather than
 * finished results: the lens is built once per source, and the lens query runs once per source and
 * column. A value is serialized only after both have completed.
 */
package biz.evlatra.suite.backend.mapping.translation.ontopic2r2rml

import biz.evlatra.suite.backend.mapping.ontopic._
import biz.evlatra.suite.backend.view.expansion.ExpandedLens
import it.unibz.inf.ontop.utils.ConstantSerializer
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}

class CachingRelationTranslator(schemaName: String,
                                constantSerializer: ConstantSerializer,
                                valueFormatter: Seq[String] => Future[ExpandedLens],
                                lensQuery: (ExpandedLens, String, Seq[String]) => Future[String]) extends FilteredRelationTranslator(schemaName) {

  /**
   * One lens future per source, shared by every column looked up on that source.
   */
  private val viewCache = mutable.Map.empty[Source, Future[ExpandedLens]]
  /**
   * Keyed by source and column, so each column's lens query starts once whatever the filter value.
   */
  private val futureCache = mutable.Map.empty[(Source, String), Future[String]]

  override def translate(source: Source, set: Set[FilterCondition])(implicit context: ExecutionContext) = {
    translateFiltered(source, set, translateValue(source))
  }

  private def translateValue(source: Source)(column: String, value: String)(implicit context: ExecutionContext): Future[String] = {
    val future = synchronized {
      // Both caches are touched only under this object's lock, so concurrent lookups share the
      // stored future instead of starting a second one.
      futureCache.getOrElseUpdate(source -> column, translateRelation(source)(column))
    }
    // The raw filter value is serialized together with the string produced by the column's lens
    // query.
    future.map(constantSerializer.serializeConstantIntoSQL(value, _))
  }

  private def translateRelation(source: Source)(column: String)(implicit context: ExecutionContext): Future[String] = {
    source match {
      case RelationSource(relationName, _) =>
        val view = synchronized {
          viewCache.getOrElseUpdate(source, valueFormatter(relationName))
        }
        view.flatMap { lens =>
          lensQuery(lens, column, relationName)
        }.map { result =>
          // TODO: Cast? will conflict if the value is already cast
          result
        }
    }
  }

}
