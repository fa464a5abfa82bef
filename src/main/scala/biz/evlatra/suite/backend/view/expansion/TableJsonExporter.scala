/*
 * Loads the relation behind a named lens, converts it to a JSON table description with
 * JdbcMetadataFetcher.jsonDatabaseTable, and renders that as pretty-printed JSON text. The work
 * runs asynchronously on the given execution context. A failure while loading leaves the returned
 * Future failed, because the later steps only map over it.
 */
package biz.evlatra.suite.backend.view.expansion

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}

import org.json4s.jackson.JsonMethods._

import it.unibz.inf.ontop.dbschema._
import it.unibz.inf.ontop.dbschema.impl.json._

import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo
import biz.evlatra.suite.backend.view.internal._
import biz.evlatra.suite.backend.view.conversion._
import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.db.metadata.JdbcMetadataFetcher

final class TableJsonExporter {
  def exportTableJson(
    lens: NamedLens,
    metadataText: String,
    info: JDBCConnectionInfo,
    connectionProvider: ConnectionProvider,
    settings: Option[java.util.Properties],
  )(implicit executionContext: ExecutionContext): Future[String] = {
    // A new loader is built on each call from the metadata text, connection details and optional
    // settings.
    val loader = new LensRelationLoader(
      metadataText,
      info,
      connectionProvider,
      settings)(executionContext)
    // Only the first element of the loaded triple is used. The function passed alongside chooses
    // which ID names the table in the JSON.
    val definition =
      for (
        (definition, _, _) <- loader.loadLensRelation(lens)
      ) yield JdbcMetadataFetcher.jsonDatabaseTable(definition, { definition =>
        // Prefer the most qualified of the relation's IDs
        val ids =
          // sortWith is stable, so IDs with equal component counts keep their getAllIDs order.
          definition.getAllIDs().asScala
            .toList
            .sortWith(_.getComponents().size > _.getComponents().size)
        // Falls back to getID when getAllIDs is empty.
        ids.headOption.getOrElse(definition.getID())
      })
    // The mapper comes from the json4s Jackson JsonMethods import.
    val writer = mapper.writerWithDefaultPrettyPrinter()
    definition.map(resolved => writer.writeValueAsString(resolved))
  }
}
