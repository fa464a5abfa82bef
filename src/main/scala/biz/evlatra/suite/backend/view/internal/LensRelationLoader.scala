/*
 * Turns one Ontop lens definition into a normalized relation, using a standalone Ontop SQL
 * configuration that is built asynchronously on first need and shared by every later load. Each
 * load encodes the lens as JSON and layers a lens metadata provider over the serialized database
 * metadata. It then looks the lens up by its name, adds its integrity constraints and normalizes
 * it. Any database access goes through a fresh lazy connection for that load, which is closed when
 * the load ends.
 */
package biz.evlatra.suite.backend.view.internal

import java.io.StringReader
import java.util.Properties
import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import com.google.common.collect.ImmutableList
import biz.evlatra.suite.backend.view.conversion.{OntopLensDefinition, OntopLensDefinitions}
import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo
import io.circe.syntax._
import it.unibz.inf.ontop.dbschema.impl.{CachingMetadataLookup, JDBCMetadataProviderFactory}
import it.unibz.inf.ontop.dbschema.{DBParameters, LensMetadataProvider, NamedRelationDefinition, SerializedMetadataProvider}
import it.unibz.inf.ontop.injection.{OntopStandaloneSQLConfiguration, OntopSystemSQLConfiguration}

import scala.concurrent.{ExecutionContext, Future}

/**
  * Holds an OntopSystemSQLConfiguration, built once on first use,
  * and reuses it for loading lens relations.
  */
class LensRelationLoader(metadataText: String,
                         connectionInfo: JDBCConnectionInfo,
                         connectionSource: ConnectionProvider,
                         settings: Option[Properties])
                        (implicit executionContext: ExecutionContext) {

  import io.circe.generic.extras.Configuration

  /**
   * Assigned once, under the lock, before initialized becomes true; it is read without the lock
   * only after initialized is seen as true.
   */
  private var configurationFuture: Future[OntopSystemSQLConfiguration] = _
  /**
   * Circe settings that add a "type" field naming the subtype to each encoded lens object; asJson
   * below picks this up as the implicit.
   */
  private implicit val configuration: Configuration = Configuration.default.withDiscriminator("type")

  /**
   * Volatile, so a thread that reads true also sees the future assigned before the flag was set.
   */
  @volatile private var initialized = false
  final def getConfiguration(): Configuration = configuration

  /**
   * Checks the flag again inside the lock, so racing callers start only one build. A failed build
   * stays cached, and every later load fails with it.
   */
  private def initializeConfiguration(): Future[OntopSystemSQLConfiguration] = this.synchronized {
    if (!initialized) {
      configurationFuture = Future {

        val builder = OntopStandaloneSQLConfiguration.defaultBuilder()
          .nativeOntopMappingReader(new StringReader(""))

        val properties = connectionInfo.generateOntopProperties(settings)
        properties.setProperty("ontop.allowRetrievingBlackBoxViewMetadataFromDB", "true")
        builder.properties(properties)

        builder.build()
      }
      initialized = true
    }
    configurationFuture
  }

  def loadLensRelation(lens: OntopLensDefinition): Future[(NamedRelationDefinition, OntopSystemSQLConfiguration, DBParameters)] = {
    import io.circe.generic.extras.auto._
    val lensName = lens.name
    // Wraps the one lens in a list; this JSON is what the lens metadata provider parses below.
    val json = OntopLensDefinitions(List(lens)).asJson.toString

    (if (!initialized) initializeConfiguration() else configurationFuture).flatMap(configuration => Future {
      val injector = configuration.getInjector
      val metadataFactory = injector.getInstance(classOf[JDBCMetadataProviderFactory])
      val serializedFactory = injector.getInstance(classOf[SerializedMetadataProvider.Factory])
      val lensFactory = injector.getInstance(classOf[LensMetadataProvider.Factory])

      // A new wrapper for each load; the database is reached only if the supplier passed below is
      // actually invoked.
      val lazyConneciton = new LazyJdbcConnection(connectionSource, connectionInfo, settings)
      try {
        val serialized =
          serializedFactory.getMetadataProvider(new StringReader(metadataText), () =>
            metadataFactory.getMetadataProvider(lazyConneciton)
          )

        val metadataProvider = lensFactory.getMetadataProvider(serialized, new StringReader(json))

        val fakeLookup = new CachingMetadataLookup(metadataProvider)
        // The lens name is a sequence of parts, passed as separate components of the relation ID.
        val relation = fakeLookup.getRelation(metadataProvider.getQuotedIDFactory.createRelationID(lensName: _*))

        metadataProvider.insertIntegrityConstraints(relation, fakeLookup)
        metadataProvider.normalizeAndOptimizeRelations(ImmutableList.of(relation))

        (relation, configuration, serialized.getDBParameters)
      } finally {
        // Runs even if lookup or normalization throws, so the wrapper made for this load is always
        // released.
        lazyConneciton.close()
      }
    })
  }
}
