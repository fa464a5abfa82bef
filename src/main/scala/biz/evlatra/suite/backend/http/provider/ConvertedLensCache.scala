/*
 * Keeps converted lens bodies in the shared cache from LensCacheHolder under a "prefix/lensId"
 * key; store writes an entry and lookup returns it as an already completed future.
 */
package biz.evlatra.suite.backend.http.provider

import scala.concurrent.Future

final class ConvertedLensCache {

  def store(prefix: String, lensId: String, value: String): Unit =
    LensCacheHolder.getCache.put(cacheKey(prefix, lensId), value)

  /**
   * A miss fails the future with MissingLensIdDefinitionException, which serveLens answers with a
   * 404.
   */
  def lookup(prefix: String, lensId: String): Future[String] =
    // Option turns a null result into None, so an absent entry takes the failing branch.
    Option(LensCacheHolder.getCache.getIfPresent(cacheKey(prefix, lensId))) match {
      case Some(body) =>
        Future.successful(body)
      case None =>
        Future.failed(MissingLensIdDefinitionException(lensId))
    }

  private def cacheKey(prefix: String, lensId: String): String =
    // For example, prefix "v1" and lens id "abc" give the key "v1/abc".
    s"$prefix/$lensId"

}
