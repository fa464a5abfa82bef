/*
 * Serves lens query results as JSON over HTTP, answering from a cache when it can. On a miss,
 * serveLens fetches the lens, database metadata, credentials and custom properties for a prefix in
 * turn. It passes them to LensResultRetriever, caches the result under "prefix/lensId" and
 * replies. invalidateLens clears the cached results for one prefix by matching that same key
 * format.
 */
package biz.evlatra.suite.backend.http.provider

import java.util.concurrent.TimeUnit

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.http.fetch._
import biz.evlatra.suite.backend.view.results.LensResultRetriever
import com.google.common.cache.CacheBuilder
import com.typesafe.scalalogging.Logger
import io.vertx.scala.core.http.HttpServerResponse
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContext
import scala.util.{Success, Failure}

final class LensResultProvider(
    connectionInfoFetcher: CredentialFetcher,
    metadataFetcher: DbMetadataFetcher,
    lensProvider: ConvertedLensProvider,
    connectionProvider: ConnectionProvider,
    propertiesFetcher: CustomPropertiesFetcher
  ) {
  import scala.collection.JavaConverters._

  /**
   * Entries drop out 300 seconds after being written, so a hit is at most five minutes old even
   * without invalidation.
   */
  private val resultCache = CacheBuilder
    .newBuilder()
    .expireAfterWrite(CacheSettings.ExpirySeconds.toLong, TimeUnit.SECONDS)
    .build[String, String]

  /**
   * Records the write time in milliseconds under the same key as each cached result.
   */
  private val timestampCache = CacheBuilder
    .newBuilder()
    .expireAfterWrite(CacheSettings.ExpirySeconds.toLong, TimeUnit.SECONDS)
    .build[String, java.lang.Long]

  private val resultsReader = new LensResultRetriever(connectionProvider)

  private val logger = Logger(LoggerFactory.getLogger("LensResultProvider"))

  // Drops every cached result whose key belongs to the given prefix.
  def invalidateLens(prefix: String): Unit = {
    // The trailing slash keeps prefix "a" from clearing "ab/x" while it still clears "a/x".
    resultCache.asMap().keySet().asScala.filter(_.startsWith(s"${prefix}/")).foreach {
      key =>
        resultCache.invalidate(key)
    }
  }

  def serveLens(response: HttpServerResponse, lensId: String, prefix: String)(implicit context: ExecutionContext): Unit = {
    def sendResponse(body: String): Unit =
      response.putHeader("Content-Type", "application/json").end(body)

    def cacheKey(prefix: String, lensId: String): String =
      s"$prefix/$lensId"

    // getIfPresent returns null on a miss, and Option turns that into None.
    Option(resultCache.getIfPresent(cacheKey(prefix, lensId))) match {
      case Some(body) =>
        sendResponse(body)
      case None =>
        // Each step starts only after the previous one succeeds, so the first failure skips the
        // remaining steps and both cache writes.
        val value = for {
          lens <- lensProvider.fetchLens(prefix, lensId)
          metadata <- metadataFetcher.fetchMetadata(prefix)
          info <- connectionInfoFetcher.fetchCredentials(prefix)
          properties <- propertiesFetcher.fetchProperties(prefix)
          result <- resultsReader.retrieve(lens, info, metadata, Some(properties))
        } yield {
          logger.debug("Obtained DB results:")

          resultCache.put(cacheKey(prefix, lensId), result)
          timestampCache.put(cacheKey(prefix, lensId), System.currentTimeMillis())

          result
        }

        value onComplete {
          case Success(result) =>
            sendResponse(result)
          case Failure(throwable) =>
            throwable match {
              // A missing definition gets the shared 404 reply rather than a 500.
              case MissingLensIdDefinitionException(missingId) =>
                logger.debug("Missing definition for the lens %s".format(missingId))

                LensCacheHolder.sendMissingDefinition(response, missingId)
              case ex =>
                // A null message falls back to the exception's class name, so the 500 body is
                // never empty.
                response.setStatusCode(500).end(Option(ex.getMessage).getOrElse(ex.getClass.toString))
            }
        }
    }
  }

}
