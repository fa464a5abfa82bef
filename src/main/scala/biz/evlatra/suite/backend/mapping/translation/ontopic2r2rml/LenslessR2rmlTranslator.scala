/*
 * Builds lens-less R2RML views by making a named lens for the relation and having a
 * ResultRetriever turn it, with the filter set, into SQL. Each view future is cached per source
 * and filter set, so repeated requests reuse one retrieval. Sources that carry their own filter
 * condition are rejected.
 */
package biz.evlatra.suite.backend.mapping.translation.ontopic2r2rml

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.view.conversion.NamedLens
import biz.evlatra.suite.backend.view.results.{JDBCConnectionInfo, ResultRetriever, ResultRetrieverImpl}
import biz.evlatra.suite.backend.mapping.ontopic._
import biz.evlatra.suite.backend.mapping.r2rml.R2RMLView
import java.util.Properties
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}

class LenslessR2rmlTranslator(info: JDBCConnectionInfo, metadata: String, viewFactory: Seq[String] => Future[NamedLens], connectionProvider: ConnectionProvider, properties: Option[Properties])(implicit ec: ExecutionContext) extends ViewTranslator {

  /**
   * Holds futures, so a retrieval that is still running, or one that later fails, is returned to
   * every caller with the same key.
   */
  private val cache = mutable.Map.empty[(Source, Set[FilterCondition]), Future[R2RMLView]]
  private val results: ResultRetriever = new ResultRetrieverImpl(info, metadata, connectionProvider, properties)

  override def translate(source: Source, set: Set[FilterCondition])(implicit ec: ExecutionContext) = {
    // The lock covers the lookup, the call to viewFactory and the insert, so two callers cannot
    // both start work for one key.
    synchronized {
      cache.get((source, set)) match {
        case Some(cached) => cached
        case None => source match {
          // failures are returned without being cached
          case RelationSource(_, Some(_)) =>
            // This failure is not stored, so each such call builds a new failed future.
            Future.failed(new UnsupportedOperationException("Filter conditions in source definitions are not supported yet when converting to lens-less R2RML"))
          case RelationSource(relationName, None) =>
            // The lens is retrieved with shortFormLenses off. The query string it yields becomes
            // the view's SQL with no version given.
            val result = viewFactory(relationName).flatMap(results.retrieve(_, set, shortFormLenses = false)).map(R2RMLView(_, Option.empty))
            cache.put((source, set), result)
            result
        }
      }
    }
  }

}
