/*
 * Fetches the custom properties for a key and returns them as java.util.Properties in a Future. It
 * checks CustomPropertiesCache first; on a miss it sends a GET to the store service, caches a 2xx
 * body, then parses it in onBody. An empty body gives empty Properties, while parse, status and
 * transport errors fail the future.
 */
package biz.evlatra.suite.backend.http.fetch
import java.util.Properties

import biz.evlatra.suite.backend.http.ApiPaths
import com.typesafe.scalalogging.Logger
import io.vertx.scala.core.Vertx
import org.slf4j.LoggerFactory

import scala.concurrent.{Future, Promise}
import org.json4s._
import org.json4s.jackson.JsonMethods._

class CustomPropertiesFetcher(vertxProvider: () => Vertx) {

  private val logger = Logger(LoggerFactory.getLogger("CustomPropertiesFetcher"))
  private implicit val formats: Formats = DefaultFormats
  /**
   * Lazy, so vertxProvider is first called only when a fetch misses the cache.
   */
  private lazy val client = vertxProvider().createHttpClient()

  def fetchProperties(key: String): Future[Properties] = {
    val promise = Promise[Properties]

    val onBody: String => Unit =
      body =>
        // An empty body, such as a 204 reply or an empty cached body, gives empty Properties
        // without parsing.
        if (body.isEmpty) {
          promise.success(new Properties)
        } else {
          try {

            val json = parse(body)
            val props = new Properties()
            // Expects a JSON array of objects: [{"key":"a","value":"1"}] sets a=1, and a later
            // duplicate key overwrites an earlier one.
            json.extract[Seq[Map[String, String]]].foreach { entry =>
              // An object lacking "key" or "value" throws NoSuchElementException, which the catch
              // below turns into a failed future.
              props.setProperty(entry("key"), entry("value"))
            }
            promise.success(props)
          }
          catch {
            case exception: Throwable =>
              promise.failure(new Exception(s"An unexpected error occurred: ${exception.getMessage}"))
          }
        }

    val onError: String => Unit =
      msg =>
        promise.failure(new Exception(msg))

    val onStatusError: (Int, Throwable) => Unit =
      (status, e) =>
        onError(s"Problem while fetching the custom properties (received status: $status): ${e.getMessage}")

    Option(CustomPropertiesCache.getCache.getIfPresent(key)) match {
      case Some(body) =>
        onBody(body)
      case None =>
        logger.debug(s"Trying to connect to ${ApiPaths.getInternalStoreCustomPropertiesPath}/$key")
        client
          .get(sys.env("STORE_SERVICE_PORT").toInt, sys.env("STORE_SERVICE_HOST"), s"${ApiPaths.getInternalStoreCustomPropertiesPath}/$key", { response =>
            response.bodyHandler { buffer =>
              logger.debug("custom properties obtained")
              val body = buffer.toString()
              // An error status fails the fetch and caches nothing.
              if (response.statusCode() / 100 != 2) onStatusError(response.statusCode(), new Exception(body))
              else {
                // Only 200–299 replies reach here, and the body is cached before parsing, so a
                // malformed body fails again from the cache until it expires.
                CustomPropertiesCache.getCache.put(key, body)
                onBody(body)
              }
            }
            response.exceptionHandler(e =>
              onStatusError(response.statusCode(), e)
            )
          })
          .exceptionHandler(e => onError(s"Problem while fetching the custom properties: ${e.getMessage}"))
          .end()
    }

    promise.future
  }
}
