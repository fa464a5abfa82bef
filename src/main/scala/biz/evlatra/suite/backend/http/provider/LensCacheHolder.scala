/*
 * Keeps one process-wide string cache, capped at 5000 entries, and the 404 reply sent when a lens
 * definition is absent.
 */
package biz.evlatra.suite.backend.http.provider

import com.google.common.cache.CacheBuilder
import io.vertx.scala.core.http.HttpServerResponse

object LensCacheHolder {

  private val cache = CacheBuilder
    .newBuilder()
    .maximumSize(5000)
    .build[String, String]

  /**
   * Every caller gets the same instance, so entries are shared across callers.
   */
  def getCache = cache

  def sendMissingDefinition(response: HttpServerResponse, lensId: String): Unit =
    response.setStatusCode(404).putHeader("Part-Of-Regular-Workflow", "true").end(
      "Missing definition for the lens %s. Please upload it.".format(lensId)
    )

}
