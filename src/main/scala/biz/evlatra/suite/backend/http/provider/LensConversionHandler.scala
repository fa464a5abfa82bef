/*
 * Serves a converted lens as JSON for one data source, lens and column. The lens, database
 * metadata, credentials and custom properties are fetched one after another for the same data
 * source id. The results go to LensDatatypes, which builds the response string. Any failed step
 * ends the request with status 500.
 */
package biz.evlatra.suite.backend.http.provider

import io.vertx.scala.core.http.HttpServerResponse

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.http.fetch.{CredentialFetcher, CustomPropertiesFetcher, DbMetadataFetcher}
import biz.evlatra.suite.backend.view.datatypes.LensDatatypes

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

final class LensConversionHandler (private val connectionInfoFetcher: CredentialFetcher,
                                   private val metadataFetcher: DbMetadataFetcher,
                                   private val lensProvider: ConvertedLensProvider,
                                   private val connectionPool: ConnectionProvider,
                                   private val propertiesFetcher: CustomPropertiesFetcher
                                  ) {

  /**
   * One renderer is created per handler and reused for every request it serves.
   */
  private val resultRenderer = new LensDatatypes

  def respondWithConversion(response: HttpServerResponse,
                            dsId: String,
                            lensId: String,
                            column: String)
                           (implicit context: ExecutionContext): Unit = {

    // Each step starts only after the previous future succeeds. The first failure skips the rest
    // and goes straight to the Failure branch.
    val futureResult: Future[String] = for {
      lens ← lensProvider.fetchLens(dsId, lensId)
      metadata ← metadataFetcher.fetchMetadata(dsId)
      info ← connectionInfoFetcher.fetchCredentials(dsId)
      props ← propertiesFetcher.fetchProperties(dsId)
      result ← resultRenderer.build(
        lens,
        info,
        metadata,
        column,
        connectionPool,
        Some(props))
    } yield result

    futureResult.onComplete {
      case Success(result) =>
        response.putHeader("Content-Type", "application/json").end(result)

      case Failure(e) =>
        // getMessage can be null, so the class name is sent instead, e.g. "class
        // java.lang.NullPointerException".
        response.setStatusCode(500).end(Option(e.getMessage).getOrElse(e.getClass.toString))
    }
  }
}
