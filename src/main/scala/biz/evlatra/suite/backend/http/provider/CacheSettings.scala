/*
 * Holds how long, in seconds, result caches keep an entry.
 */
package biz.evlatra.suite.backend.http.provider

object CacheSettings {
  final val ExpirySeconds = 300
}
