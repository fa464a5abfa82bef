/*
 * Process-wide cache of raw custom-property response bodies by key; each entry expires one minute
 * after being written.
 */
package biz.evlatra.suite.backend.http.fetch
import java.util.concurrent.TimeUnit

import com.google.common.cache.{Cache, CacheBuilder}

object CustomPropertiesCache {
  private val cache: Cache[String, String] = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build[String, String]()

  def getCache: Cache[String, String] = cache
}
