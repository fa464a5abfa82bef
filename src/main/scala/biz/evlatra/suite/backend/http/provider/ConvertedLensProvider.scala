/*
 * Converts client-supplied lens definitions into Ontop lenses and writes them as JSON on a Vert.x
 * HTTP response. respondWithLenses decodes the request body, pairs each relation with its hash by
 * name, and resolves each pair through loadCachedLens. fetchLens first looks up a stored
 * definition by hash, then resolves it the same way. loadCachedLens reads a Guava cache keyed by
 * "token/hash"; on a miss it gathers credentials, metadata and custom properties for the token and
 * hands them to the LensConverter.
 */
package biz.evlatra.suite.backend.http.provider

import java.util.concurrent.TimeUnit

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.http.fetch.{CredentialFetcher, CustomPropertiesFetcher, DbMetadataFetcher}
import biz.evlatra.suite.backend.view.conversion.{LensConverter, NamedLens}
import biz.evlatra.suite.backend.view.ontopic.OntopicViewSpec
import io.circe.Decoder._
import io.circe.Encoder._
import io.circe.generic.extras.auto._
import io.circe.generic.extras.Configuration
import io.circe.parser._
import io.circe.syntax._
import io.vertx.scala.core.http.HttpServerResponse
import biz.evlatra.suite.backend.spec._
import biz.evlatra.suite.backend.view.conversion.OntopLensDefinitions
import com.google.common.cache.{Cache, CacheBuilder}

import scala.concurrent.{ExecutionContext, Future}
import collection.JavaConverters._
import scala.util.{Failure, Success}
import cats.syntax.show._
import cats.instances.string._

/**
  * <p>
  *   Fetches and caches Ontop lens definitions.
  * </p>
  *
  */
class ConvertedLensProvider(
  connectionInfoFetcher: CredentialFetcher,
  lensHashFetcher: ConvertedLensCache,
  metadataFetcher: DbMetadataFetcher,
  connectionProvider: ConnectionProvider,
  propertiesFetcher: CustomPropertiesFetcher
)  {

  /**
   * Makes the auto-derived circe codecs tell subtypes apart by a "type" field in the JSON.
   */
  implicit val configuration: Configuration = Configuration.default.withDiscriminator("type")
  /**
   * Entries expire one hour after being written, and keys take the form "authorizationToken/hash".
   */
  private val cache: Cache[String, NamedLens] = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build[String, NamedLens]()
  private val lensConverter = new LensConverter(connectionProvider)

  case class InvalidLensDefinitionException(private val message:String = "", private val cause:Throwable = None.orNull) extends Exception(message, cause)
  case class MissingLensHashException(private val message:String = "", private val cause:Throwable = None.orNull) extends Exception(message, cause)

  /**
   * The slash is appended to the prefix, so prefix "abc" drops "abc/h1" but keeps "abcd/h1".
   */
  def invalidateByPrefix(prefix: String): Unit = {
    cache.asMap().keySet().asScala.filter(_.startsWith(s"$prefix/")).foreach(cache.invalidate)
  }

  def respondWithLenses(response: HttpServerResponse, authorizationToken: String, lensDefinitions: String)(implicit context: ExecutionContext): Unit = {
    import biz.evlatra.suite.backend.spec.OntopicLensDefinitions._
    import biz.evlatra.suite.backend.spec.Compatibility._
    (decode[OntopicLensDefinitions](lensDefinitions) match {
      case Right(someDefinitions) =>
        // Future.sequence fails as a whole as soon as any one relation's lens fails.
        Future.sequence(someDefinitions.relations.map { c =>
          // A relation takes the hash of the first entry with the same name, so duplicate names
          // resolve to the first hash.
          someDefinitions.hashes.find(_.name == c.name).map(_.hash).map(hash => loadCachedLens(authorizationToken, hash, c)).getOrElse {
            // This exception has no case of its own below, so a missing hash ends in a 500
            // response.
            Future.failed(MissingLensHashException(s"Hash missing for ${c.name}"))
          }})
      // A body that fails to decode is reported back as a 400 with the circe error text.
      case Left(error) => Future.failed(InvalidLensDefinitionException(error.toString))
    }).map(OntopLensDefinitions(_)).map({ toRespond: OntopLensDefinitions =>
      import biz.evlatra.suite.backend.view.conversion._
      // The conversion package is imported here for the encoders that asJson needs for
      // OntopLensDefinitions.
      toRespond.asJson.toString
    }).onComplete({
      case Success(json) =>
        response
          .putHeader("Content-Type", "application/json")
          .end(json)
      case Failure(exception) =>
        exception match {
          case invalid: InvalidLensDefinitionException =>
            response.setStatusCode(400).end(s"Invalid lens definitions ${invalid.getMessage}")
          case cause: UnsupportedOperationException =>
            response.setStatusCode(400).end(cause.getMessage)
          case other =>
            // Some exceptions carry a null message, so the class name is sent instead to keep the
            // body non-empty.
            response.setStatusCode(500).end(Option(other.getMessage).getOrElse(other.getClass.toString))
        }
    })
  }

  def fetchLens(authorizationToken: String, hash: String)(implicit context: ExecutionContext): Future[NamedLens] = {
    lensHashFetcher.lookup(authorizationToken, hash).flatMap { lensDefinition =>
      import biz.evlatra.suite.backend.spec.HashedOntopicLensDefinition._
      import biz.evlatra.suite.backend.spec.Compatibility._
      // The stored definition is a JSON string; error.show gives a readable decoding error.
      decode[HashedOntopicLensDefinition](lensDefinition) match {
        case Right(someDefinition) => Future.successful(someDefinition)
        case Left(error) => Future.failed(new Exception(error.show))
      }
    }.flatMap { hashedDefinition =>
      loadCachedLens(authorizationToken, hash, hashedDefinition.lens)
    }
  }

  def loadCachedLens(authorizationToken: String, hash: String, lensDefinition: OntopicViewSpec)(implicit context: ExecutionContext): Future[NamedLens] = {
    // getIfPresent returns null on a miss, which Option turns into None.
    Option(cache.getIfPresent(s"$authorizationToken/$hash")) match {
      case Some(lens) => Future.successful(lens)
      case None =>
        // The three fetches run one after another, and the conversion starts only after all of
        // them succeed.
        for {
          info <- connectionInfoFetcher.fetchCredentials(authorizationToken)
          metadata <- metadataFetcher.fetchMetadata(authorizationToken)
          properties <- propertiesFetcher.fetchProperties(authorizationToken)
          c <- lensConverter.convertView(lensDefinition)(info, metadata, Some(properties), context)
        } yield c
    }
  }
}
