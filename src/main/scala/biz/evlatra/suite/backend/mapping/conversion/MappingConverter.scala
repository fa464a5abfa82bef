/*
 * Builds an Ontop configuration from the mapping text, the serialized metadata and the connection
 * properties inside a future, then hands the loaded mapping to SQLPPMappingConverter and encodes
 * its result as JSON. The lazy JDBC connection is created before the future and closed in andThen
 * whatever the outcome, so it is released on failure too.
 */
package biz.evlatra.suite.backend.mapping.conversion

import java.io.StringReader
import java.util.Properties

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.view.internal.LazyJdbcConnection
import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo
import io.circe.generic.extras.auto._
import io.circe.generic.extras.Configuration
import io.circe.syntax._
import it.unibz.inf.ontop.dbschema.SerializedMetadataProvider
import it.unibz.inf.ontop.dbschema.impl.{CachingMetadataLookup, JDBCMetadataProviderFactory}
import it.unibz.inf.ontop.injection.OntopStandaloneSQLConfiguration

import scala.concurrent.{ExecutionContext, Future}

/**
 * Reads an R2RML (text/turtle) or native Ontop mapping over the data source's DB metadata extract
 * and converts it into the suite's mapping and lenses, written as JSON.
 */
class MappingConverter(connectionProvider: ConnectionProvider) {

  /**
   * Sum types are encoded with a "type" field naming the subclass, for the auto-derived encoders
   * that asJson uses.
   */
  private implicit val configuration: Configuration = Configuration.default.withDiscriminator("type")

  def convert(contentType: String, lensSchema: String, mappingText: String, metadata: String, info: JDBCConnectionInfo)
             (properties: Option[Properties])(implicit context: ExecutionContext): Future[String] = {
    // Relations missing from the extract are looked up in the database, on a connection opened only then
    val lazyConnection = new LazyJdbcConnection(connectionProvider, info, properties)
    Future {
      val builder = OntopStandaloneSQLConfiguration.defaultBuilder()
      // Content types beginning with text/turtle are read as R2RML; any other content type falls
      // back to the native Ontop mapping syntax.
      if (contentType.startsWith("text/turtle")) builder.r2rmlMappingReader(new StringReader(mappingText))
      else builder.nativeOntopMappingReader(new StringReader(mappingText))
      builder.dbMetadataReader(new StringReader(metadata))
      builder.properties(info.generateOntopProperties(properties))
      val ontopConfiguration = builder.build()
      // Loading runs inside the future, so a mapping or metadata parse error surfaces as a failed
      // Future rather than a thrown exception.
      val mapping = ontopConfiguration.loadProvidedPPMapping()
      val injector = ontopConfiguration.getInjector
      val jdbcFactory = injector.getInstance(classOf[JDBCMetadataProviderFactory])
      // The metadata string is read by both the builder and this provider, so each gets its own
      // StringReader; the JDBC provider is passed as a function and only built when the serialized
      // metadata is not enough.
      val metadataProvider = injector.getInstance(classOf[SerializedMetadataProvider.Factory])
        .getMetadataProvider(new StringReader(metadata), () => jdbcFactory.getMetadataProvider(lazyConnection))
      new SQLPPMappingConverter(lensSchema, mapping, new CachingMetadataLookup(metadataProvider), injector)
    }
      .flatMap(_.convertAsync())
      .map(_.asJson.toString)
      .andThen { case _ => lazyConnection.close() }
  }
}
