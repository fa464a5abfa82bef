/*
 * Keeps one process-wide Guava cache of metadata strings by source id, each expiring a minute
 * after being written.
 */
package biz.evlatra.suite.backend.http.fetch

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object MetadataCache {

  private val cache: Cache[String, String] = CacheBuilder.newBuilder()
    .expireAfterWrite(1, TimeUnit.MINUTES)
    .build[String, String]()

  def getCache: Cache[String, String] = cache

}
