/*
 * Fetches JDBC connection info for a key and returns it as a Future. A fetch looks in
 * CredentialCache first; on a miss it sends a GET to the store service, and a 2xx body is cached
 * and then decoded, so both paths end in onBody. Connection, response, status and decoding
 * failures all fail the returned future.
 */
package biz.evlatra.suite.backend.http.fetch
import biz.evlatra.suite.backend.http.ApiPaths
import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo
import com.typesafe.scalalogging.Logger
import io.circe.generic.extras.auto._
import io.circe.generic.extras.Configuration
import io.circe.parser.decode
import io.vertx.scala.core.Vertx
import org.slf4j.LoggerFactory

import scala.concurrent.{Future, Promise}

object CredentialFetcher {
  /**
   * Drops the cached body so the next fetch for this key goes back to the store service.
   */
  def invalidateCredentials(key: String): Unit = {
    CredentialCache.getCache.invalidate(key)
  }
}
class CredentialFetcher(vertxProvider: () => Vertx) {

  /**
   * Sum types decode by reading the subtype name from a "type" field in the JSON.
   */
  private implicit val configuration: Configuration = Configuration.default.withDiscriminator("type")
  private val logger = Logger(LoggerFactory.getLogger("CredentialFetcher"))
  /**
   * Lazy, so vertxProvider is first called only when a fetch misses the cache.
   */
  private lazy val client = vertxProvider().createHttpClient()

  def fetchCredentials(key: String): Future[JDBCConnectionInfo] = {
    val promise = Promise[JDBCConnectionInfo]

    val onBody: String => Unit =
      body =>
        decode[JDBCConnectionInfo](body) match {
          case Left(exception) =>
            promise.failure(new Exception(s"Invalid credentials: $exception"))
          case Right(connectionInfo) =>
            promise.success(connectionInfo)
        }

    val onError: String => Unit =
      msg =>
        promise.failure(new Exception(msg))

    val onStatusError: (Int, Throwable) => Unit =
      (status, e) =>
        onError(s"Problem while fetching the DB credentials (received status: $status): ${e.getMessage}")

    Option(CredentialCache.getCache.getIfPresent(key)) match {
      case Some(body) =>
        onBody(body)
      case None =>
        logger.debug(s"Trying to connect to ${ApiPaths.getInternalStoreDbconnPath}/$key")
        client
          .get(sys.env("STORE_SERVICE_PORT").toInt, sys.env("STORE_SERVICE_HOST"), s"${ApiPaths.getInternalStoreDbconnPath}/$key", { response =>
            response.bodyHandler { buffer =>
              logger.debug("DB credentials obtained")
              val body = buffer.toString()
              // An error status fails the fetch and caches nothing.
              if (response.statusCode() / 100 != 2) onStatusError(response.statusCode(), new Exception(body))
              else {
                // Reached for 200–299: 204 / 100 = 2, while 404 / 100 = 4 takes the error branch;
                // the body is cached before decoding, so a body that fails to decode fails again
                // from the cache until it expires.
                CredentialCache.getCache.put(key, body)
                onBody(body)
              }
            }
            response.exceptionHandler(e =>
              onStatusError(response.statusCode(), e)
            )
          })
          .exceptionHandler(e => onError(s"Problem while fetching the DB credentials: ${e.getMessage}"))
          .end()
    }

    promise.future
  }
}
