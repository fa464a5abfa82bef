/*
 * Runs a mapping conversion for one data source and writes the result to an HTTP response. The
 * source's metadata, credentials and custom properties are fetched one after another as futures,
 * and each step starts only after the previous one succeeds. They are then passed to the
 * converter. The first failure skips the remaining steps and is mapped to an HTTP status code.
 */
package biz.evlatra.suite.backend.http.provider

import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

import biz.evlatra.suite.backend.http.fetch._

import io.vertx.scala.core.http._

import biz.evlatra.suite.backend.db.connection._
import biz.evlatra.suite.backend.mapping.conversion._

class MappingRequestHandler(
  metadataFetcher: DbMetadataFetcher,
  connectionFetcher: CredentialFetcher,
  connectionProvider: ConnectionProvider,
  propertiesFetcher: CustomPropertiesFetcher) {

  private val mappingConverter = new MappingConverter(connectionProvider)

  def handle(response: HttpServerResponse, dsId: String, contentType: String, lensSchema: String, mappingText: String)(implicit context: ExecutionContext): Unit = {
    (for {
      metadata <- metadataFetcher.fetchMetadata(dsId)
      info <- connectionFetcher.fetchCredentials(dsId)
      properties <- propertiesFetcher.fetchProperties(dsId)
      // The fetched properties are always wrapped in Some, so the converter always receives them.
      s <- mappingConverter.convert(contentType, lensSchema, mappingText, metadata, info)(Some(properties))
    } yield s) onComplete {
      case Success(s) => response.putHeader("Content-Type", "application/json").end(s)
      // Cases are tried in order, so the two specific exceptions must stay above the catch-all or
      // they would be reported as 500.
      case Failure(e:NotSupportedMappingPatternException) => response.setStatusCode(501).end(e.getMessage)
      case Failure(e:InvalidInputException) => response.setStatusCode(400).end(e.getMessage)
      // getMessage may be null, so the exception's class name is sent instead.
      case Failure(e) => response.setStatusCode(500).end(Option(e.getMessage).getOrElse(e.getClass.toString))
    }
  }
}
