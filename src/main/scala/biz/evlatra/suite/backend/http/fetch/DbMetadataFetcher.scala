/*
 * Fetches a database source's metadata as a string, served from the shared MetadataCache when
 * present and otherwise requested over HTTP from the store service. A 2xx reply is cached and
 * completes the future, while an error status or a connection error fails it. invalidate drops a
 * cached entry, so the next fetch goes back to the service.
 */
package biz.evlatra.suite.backend.http.fetch

import biz.evlatra.suite.backend.http.ApiPaths
import com.typesafe.scalalogging.Logger
import io.vertx.scala.core.Vertx
import org.slf4j.LoggerFactory

import scala.concurrent.{Future, Promise}

class DbMetadataFetcher(vertxSupplier: () => Vertx) {

  private val logger = Logger(LoggerFactory.getLogger("DBMetadataFetcher"))
  /**
   * Lazy, so the Vert.x supplier is called only on the first cache miss.
   */
  private lazy val client = vertxSupplier().createHttpClient()

  def fetchMetadata(dbsourceId: String): Future[String] = {
    val p = Promise[String]
    val success: String => Unit = (metadata: String) => p.success(metadata)
    val failure: (Int, Throwable) => Unit = (status: Int, exception: Throwable) => p.failure(new Exception("Problem while fetching the last DB metadata extract (received status: %d): %s".format(status, exception.getMessage)))

    // Serve from the cache when possible, otherwise ask the store service
    Option(MetadataCache.getCache.getIfPresent(dbsourceId)) match {
      case Some(v) => success(v)
      case _ =>
        logger.debug(s"Trying to connect to ${ApiPaths.getInternalStoreDbMetadataPath}/$dbsourceId")
        // sys.env throws if STORE_SERVICE_PORT or STORE_SERVICE_HOST is unset, before any future
        // is returned.
        client.get(sys.env("STORE_SERVICE_PORT").toInt, sys.env("STORE_SERVICE_HOST"), s"${ApiPaths.getInternalStoreDbMetadataPath}/$dbsourceId", { response =>
          response.bodyHandler({ buffer =>
            logger.debug("DB metadata obtained")
            // The status is checked only once the whole body has arrived, so an error body becomes
            // the failure text; e.g. 404/100 = 4 fails, while 204/100 = 2 succeeds.
            val metadata = buffer.toString()
            // An error status fails the fetch and caches nothing.
            if (response.statusCode() / 100 != 2) failure(response.statusCode(), new Exception(metadata))
            else {
              MetadataCache.getCache.put(dbsourceId, metadata)
              success(metadata)
            }
          })
          response.exceptionHandler({ exception =>
            failure(response.statusCode(), exception)
          })
        }).exceptionHandler({ exception =>
          // Request-level errors such as a refused connection have no status to report.
          p.failure(new Exception("Problem while fetching the last DB metadata extract: %s".format(exception.getMessage)))
        }).end()
    }

    p.future
  }
}

object DbMetadataFetcher {

  def invalidate(dbsourceId: String): Unit = {
    MetadataCache.getCache.invalidate(dbsourceId)
  }

}
