/*
 * Reads relational metadata from a JDBC source through Ontop and returns it as pretty-printed JSON
 * strings, each public method running asynchronously on the caller's ExecutionContext. Every call
 * first builds an Ontop SQL mapping configuration from the connection info and optional
 * properties, and takes its Guice injector. From that injector it gets either a metadata provider
 * factory or the full extractor. The relation-level methods then open a connection, derive a
 * metadata provider from it and serialize relation IDs, one table with its constraints, or the DB
 * parameters. No state is kept between calls.
 */
package biz.evlatra.suite.backend.db.metadata

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.utils.IriChecks
import biz.evlatra.suite.backend.view.conversion.QuotationHelper
import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo
import java.util.Properties

import com.google.inject.Injector
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods
import it.unibz.inf.ontop.dbschema.impl.json.JsonMetadata.Parameters
import it.unibz.inf.ontop.dbschema.impl.json.{JsonDatabaseTable, JsonMetadata}
import it.unibz.inf.ontop.dbschema.impl.{CachingMetadataLookup, JDBCMetadataProviderFactory}
import it.unibz.inf.ontop.dbschema._
import it.unibz.inf.ontop.exception.InvalidOntopConfigurationException
import it.unibz.inf.ontop.injection.OntopMappingSQLConfiguration
import it.unibz.inf.ontop.spec.dbschema.tools.DBMetadataExtractorAndSerializer

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}

final class JdbcMetadataFetcher(connections: ConnectionProvider) {

  /**
   * The result is a JSON array holding one inner array of name strings per relation ID reported by
   * the provider.
   */
  def getRelationIds(info: JDBCConnectionInfo, properties: Option[Properties])(implicit context: ExecutionContext): Future[String] = {
    for {
      factory <- getMetadataProviderFactory(info, properties)
      asJson <- Future {
        IriChecks.using(connections.getConnection(info, properties)) { connection =>
          val metadataProvider = factory.getMetadataProvider(connection)
          val buffer = metadataProvider.getRelationIDs.asScala
            .map(id => JsonMetadata.serializeRelationID(id))
            .map(list => list.asScala)
          JsonMethods.pretty(JsonMethods.render(buffer))

        }
      }
    } yield asJson
  }

  /**
   * Expects relationId as JSON holding an array of name strings, such as one inner entry of
   * getRelationIds, e.g. ["public","orders"]; malformed JSON or input with no string array fails
   * the returned Future.
   */
  def getDatabaseTable(info: JDBCConnectionInfo, relationId: String, properties: Option[Properties])(implicit context: ExecutionContext): Future[String] = {
    for {
      factory <- getMetadataProviderFactory(info, properties)
      asJson <- Future {
        IriChecks.using(connections.getConnection(info, properties)) { connection =>
          val metadataProvider = factory.getMetadataProvider(connection)
          val lookup = new CachingMetadataLookup(metadataProvider)

          val value: JValue = JsonMethods.parse(relationId)
          val parameters = new Parameters(metadataProvider.getDBParameters)
          // Collects the string components of every array found in the parsed JSON
          val seq = for {
            JArray(elements) <- value
            JString(relation) <- elements
          } yield relation
          if (seq.isEmpty) {
            throw new Exception(s"Invalid relation ids entry provided :$relationId . Was expecting an array.")
          }
          val quotedIDFactory = lookup.getQuotedIDFactory
          // Each component is quoted with the database's own quotation string before the lookup's
          // ID factory turns the parts into a relation ID.
          val id = QuotationHelper.quoteAll(seq, parameters.quotationString).to[Seq]
          val relation = lookup.getRelation(quotedIDFactory.createRelationID(id: _*))
          // Constraints are added to the relation before serializing, so the output carries its
          // keys and foreign keys.
          metadataProvider.insertIntegrityConstraints(relation, lookup)

          JsonMethods.mapper.writerWithDefaultPrettyPrinter.writeValueAsString(
            JdbcMetadataFetcher.jsonDatabaseTable(relation, getMostQualifiedId)
          )
        }
      }
    } yield asJson
  }

  /**
   * Unlike the other methods, no connection is opened here; Ontop configuration errors are
   * rethrown as InvalidInputError with the same message, and other errors pass through unchanged.
   */
  def extractMetadata(info: JDBCConnectionInfo, properties: Option[Properties])(implicit context: ExecutionContext): Future[String] = {
    for {
      injector <- createInjector(info, properties)
      asJson <- Future {
        try {
          val extractor = injector.getInstance(classOf[DBMetadataExtractorAndSerializer])
          extractor.extractAndSerialize()
        } catch {
          case e: InvalidOntopConfigurationException =>
            throw new InvalidInputError(e.getMessage)
          case
            e: Throwable => throw e
        }
      }
    } yield asJson
  }

  def getDbParameters(info: JDBCConnectionInfo, properties: Option[Properties])(implicit context: ExecutionContext): Future[String] = {
    for {
      factory <- getMetadataProviderFactory(info, properties)
      asJson <- Future {
        IriChecks.using(connections.getConnection(info, properties)) { connection =>
          val metadataProvider = factory.getMetadataProvider(connection)
          val parameters = new Parameters(metadataProvider.getDBParameters)
          JsonMethods.mapper.writerWithDefaultPrettyPrinter.writeValueAsString(parameters)
        }
      }
    } yield asJson
  }

  private def getMetadataProviderFactory(info: JDBCConnectionInfo, properties: Option[Properties])(implicit context: ExecutionContext): Future[JDBCMetadataProviderFactory] = {
    for {
      injector <- createInjector(info, properties)
    } yield injector.getInstance(classOf[JDBCMetadataProviderFactory])
  }

  /**
   * A fresh configuration is built on every call from the properties derived from info, and a bad
   * configuration fails the returned Future.
   */
  private def createInjector(info: JDBCConnectionInfo, properties: Option[Properties])(implicit context: ExecutionContext): Future[Injector] = {
    Future {
      val configuration = OntopMappingSQLConfiguration.defaultBuilder
        .properties(info.generateOntopProperties(properties))
        .build
      configuration.getInjector
    }
  }

  // Picks the ID with the most components, falling back to the relation's own ID
  private def getMostQualifiedId(definition: NamedRelationDefinition): RelationID = {
    // sortWith is stable, so among IDs with equal component counts the first listed wins; e.g. IDs
    // (orders) and (public, orders) give (public, orders), and an empty list falls back to getID.
    definition.getAllIDs.asScala.toList
      .sortWith((id, id1) => id.getComponents.size > id1.getComponents.size)
      .headOption
      .getOrElse(definition.getID)
  }
}

object JdbcMetadataFetcher {
  // Ontop's JsonDatabaseTable names the table by getID; this one by the ID chosen by name.
  def jsonDatabaseTable(definition: NamedRelationDefinition, name: NamedRelationDefinition => RelationID): JsonDatabaseTable = {
    // The Ontop-built table supplies columns and constraints, which are copied into a second
    // instance with only the name replaced.
    val table = new JsonDatabaseTable(definition)
    new JsonDatabaseTable(table.uniqueConstraints, table.otherFunctionalDependencies, table.foreignKeys, table.columns,
      JsonMetadata.serializeRelationID(name(definition)), table.otherNames)
  }
}
