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
    private val lensDefinitionFetcher: DbMetadataFetcher,
    private val infoFetcher: CredentialFetcher,
    private val lensProvider: ConvertedLensProvider,
    private val connectionManager: ConnectionProvider,
    private val propertiesFetcher: CustomPropertiesFetcher
) {
    private type CacheKey = String

    /**
     * Entries expire one hour after being written, whether or not they are read.
     */
    private val cache: Cache[CacheKey, String] = CacheBuilder
        .newBuilder()
        .expireAfterWrite(1, TimeUnit.HOURS)
        .build()

    private val expander = new TableJsonExporter
    private val logger = Logger(LoggerFactory.getLogger("ExpandedLensProvider"))

    /**
     * The trailing "/" keeps "p" from also clearing keys of "p2", e.g. "p2/x".
     */
    def invalidatePrefix(s: String): Unit = {
        cache
            .asMap
            .keySet
            .asScala
            .filter(_.startsWith(s + "/"))
            .foreach(cache.invalidate)
    }

    def getExpandedLens(response: HttpServerResponse, s: String, s1: String)(implicit context: ExecutionContext) = {
        // The function passed on fetches the lens for s1, keyed by the lens id s.
        loadLens(s, s1, lensProvider.fetchLens(s1, _)) onComplete {
            case Success(result) => {
                response.end(result)
            }
            case Failure(e) => e match {
                case e: MissingLensIdDefinitionException => {
                    LensCacheHolder.sendMissingDefinition(response, e.lensId)
                }
                case _ => {
                    // A null message falls back to the exception's class name.
                    response.setStatusCode(500).end(Option(e.getMessage).getOrElse(e.getClass.toString))
                }
            }
        }
    }

    def loadLens(s: String, s1: String, function: String => Future[NamedLens])(implicit context: ExecutionContext): Future[String] = {
        // Arguments are swapped, so loadLens("lensA", "proj", f) uses key "proj/lensA", which
        // invalidatePrefix("proj") removes.
        val s2: ExpandedLensProvider.this.CacheKey = cacheKey(s1, s)
        logger.debug("Retrieving lens expansion for {}", s2)
        logger.debug("Cache size: {}", cache.size())
        Option(cache.getIfPresent(s2)) match {
            case Some(s3) => {
                Future.successful(s3)
            }
            case None => {
                // Steps run in order; any failure ends the chain before the put, so failed
                // expansions are never cached.
                for {
                    l <- function(s)
                    definition <- lensDefinitionFetcher.fetchMetadata(s1)
                    info <- infoFetcher.fetchCredentials(s1)
                    properties <- propertiesFetcher.fetchProperties(s1)
                    result <- expander.exportTableJson(l, definition, info, connectionManager, Some(properties))
                } yield {
                    logger.debug("Obtained lens expansion")
                    // A check and a put are not atomic: two concurrent misses both compute, and
                    // the later put wins.
                    cache.put(s2, result)
                    logger.debug(s"Cache size: ${cache.size()}")
                    result
                }
            }
        }
    }

    private def cacheKey(s: String, s1: String): ExpandedLensProvider.this.CacheKey = {
        s + "/" + s1
    }
}
