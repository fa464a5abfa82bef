/*
 * Produces the expanded JSON form of a lens and caches it per data source and lens id. loadLens
 * first looks in a Guava cache keyed "dsId/lensId". On a miss it fetches the lens through the
 * supplied function, then metadata, credentials and properties for dsId. It passes these to
 * TableJsonExporter and stores the resulting string. getExpandedLens wraps loadLens for an HTTP
 * response, and invalidatePrefix clears the entries of one data source.
 */
package biz.evlatra.suite.backend.http.provider

import java.util.concurrent.TimeUnit

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.http.fetch.CredentialFetcher
import biz.evlatra.suite.backend.http.fetch.DbMetadataFetcher
import biz.evlatra.suite.backend.http.fetch.CustomPropertiesFetcher
import biz.evlatra.suite.backend.view.conversion.NamedLens
import biz.evlatra.suite.backend.view.expansion.TableJsonExporter

import io.vertx.scala.core.http.HttpServerResponse

import com.google.common.cache.{Cache, CacheBuilder}

import scala.util.Failure
import scala.util.Success
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory
import scala.collection.JavaConverters._

class ExpandedLensProvider(
    private val metadataFetcher: DbMetadataFetcher,
    private val infoFetcher: CredentialFetcher,
    private val lensProvider: ConvertedLensProvider,
    private val connectionManager: ConnectionProvider,
    private val propertiesFetcher: CustomPropertiesFetcher
) {
    private type CacheKey = String

    /**
     * Entries expire one hour after they are written. No size limit is set, so the cache holds
     * every distinct key written within that hour.
     */
    private val cache: Cache[CacheKey, String] = CacheBuilder
        .newBuilder()
        .expireAfterWrite(1, TimeUnit.HOURS)
        .build()

    private val expander = new TableJsonExporter
    private val logger = Logger(LoggerFactory.getLogger("ExpandedLensProvider"))

    /**
     * Matching uses the prefix plus a slash, so invalidatePrefix("ds1") removes "ds1/x" but keeps
     * "ds10/x".
     */
    def invalidatePrefix(prefix: String): Unit = {
        cache
            .asMap
            .keySet
            .asScala
            .filter(_.startsWith(prefix + "/"))
            .foreach(cache.invalidate)
    }

    def getExpandedLens(response: HttpServerResponse, lensId: String, dsId: String)(implicit context: ExecutionContext) = {
        // The function passed on fetches the lens for dsId, keyed by the lens id.
        loadLens(lensId, dsId, lensProvider.fetchLens(dsId, _)) onComplete {
            case Success(result) => {
                response.end(result)
            }
            case Failure(e) => e match {
                // A missing lens definition gets its own response through LensCacheHolder, using
                // the lens id carried by the exception.
                case e: MissingLensIdDefinitionException => {
                    LensCacheHolder.sendMissingDefinition(response, e.lensId)
                }
                case _ => {
                    response.setStatusCode(500).end(Option(e.getMessage).getOrElse(e.getClass.toString))
                }
            }
        }
    }

    def loadLens(lensId: String, dsId: String, function: String => Future[NamedLens])(implicit context: ExecutionContext): Future[String] = {
        // loadLens("lensA", "proj", f) uses key "proj/lensA", which
        // invalidatePrefix("proj") removes.
        val key: CacheKey = cacheKey(dsId, lensId)
        logger.debug("Retrieving lens expansion for {}", key)
        logger.debug("Cache size: {}", cache.size())
        // getIfPresent returns null on a miss, and Option turns that into None.
        Option(cache.getIfPresent(key)) match {
            case Some(expansion) => {
                // A hit returns an already completed future, so none of the fetches or the export
                // run.
                Future.successful(expansion)
            }
            case None => {
                // If any step fails, the future fails before the put, so nothing is cached and the
                // next call tries again from the start.
                for {
                    l <- function(lensId)
                    metadata <- metadataFetcher.fetchMetadata(dsId)
                    info <- infoFetcher.fetchCredentials(dsId)
                    properties <- propertiesFetcher.fetchProperties(dsId)
                    result <- expander.exportTableJson(l, metadata, info, connectionManager, Some(properties))
                } yield {
                    logger.debug("Obtained lens expansion")
                    // Two concurrent misses on the same key both compute the expansion, and the
                    // later put replaces the earlier one.
                    cache.put(key, result)
                    logger.debug(s"Cache size: ${cache.size()}")
                    result
                }
            }
        }
    }

    private def cacheKey(prefix: String, lensId: String): CacheKey = {
        // This is the only place keys are built, and invalidatePrefix relies on the same slash
        // separator.
        prefix + "/" + lensId
    }
}
