/*
 * Serves database metadata over HTTP for the data source named by dsId. Each public method chains
 * the same steps: it fetches the stored credentials, then the custom properties, then asks one
 * shared JdbcMetadataFetcher for relation ids, a single relation's table, DB parameters or the
 * full metadata. The result is written as a JSON body. If any step fails, the later steps are
 * skipped and an error status is written instead. A successful table or full-metadata read calls
 * DbMetadataFetcher.invalidate for dsId, and an InvalidInputError calls
 * CredentialFetcher.invalidateCredentials instead.
 */
package biz.evlatra.suite.backend.http.provider

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.db.metadata.JdbcMetadataFetcher
import biz.evlatra.suite.backend.db.metadata.InvalidInputError
import biz.evlatra.suite.backend.http.fetch.CredentialFetcher
import biz.evlatra.suite.backend.http.fetch.DbMetadataFetcher
import biz.evlatra.suite.backend.http.fetch.CustomPropertiesFetcher

import io.vertx.scala.core.http.HttpServerResponse
import it.unibz.inf.ontop.exception.RelationNotFoundInMetadataException

import scala.util.Failure
import scala.util.Success
import scala.concurrent.ExecutionContext
import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory

class DBMetadataProvider(
    private val infoFetcher: CredentialFetcher,
    private val metadataFetcher: DbMetadataFetcher,
    connectionProvider: ConnectionProvider,
    private val propertiesFetcher: CustomPropertiesFetcher
) {
    private val logger = Logger(LoggerFactory.getLogger("DBMetadataProvider"))
    /**
     * Created once at construction over the given connection provider, and shared by all four
     * handlers.
     */
    private val metadataLoader = new JdbcMetadataFetcher(connectionProvider)

    /**
     * Sends the relation ids as the JSON body. The steps run in order, so properties are requested
     * only after the credentials arrive.
     */
    def getMetadataIds(response: HttpServerResponse, dsId: String)(implicit context: ExecutionContext) =
        (for {
            info <- infoFetcher.fetchCredentials(dsId)
            properties <- propertiesFetcher.fetchProperties(dsId)
            // Properties are always wrapped in Some, so the loader never receives None from these
            // handlers.
            ids <- metadataLoader.getRelationIds(info, Some(properties))
        } yield ids) onComplete {
            case Success(ids) => {
                logger.debug(s"Obtained DB metadata ids:\n${ids}")
                response
                    .putHeader("Content-Type", "application/json")
                    .end(ids)
            }
            case Failure(e) => {
                response
                    .setStatusCode(500)
                    .end(Option(e.getMessage()).getOrElse(e.getClass.toString))
            }
        }

    /**
     * The relation named by relationId is looked up with the credentials and properties stored for dsId.
     */
    def getMetadataForLens(response: HttpServerResponse, dsId: String, relationId: String)(implicit context: ExecutionContext) =
        (for {
            info <- infoFetcher.fetchCredentials(dsId)
            properties <- propertiesFetcher.fetchProperties(dsId)
            // relationId is passed to the loader exactly as received from the caller.
            table <- metadataLoader.getDatabaseTable(info, relationId, Some(properties))
        } yield table) onComplete {
            case Success(table) => {
                logger.debug("Obtained DB metadata for {}:\n {}", relationId, table)
                // Runs only after a successful read; failures leave the DbMetadataFetcher entry
                // for dsId untouched.
                DbMetadataFetcher.invalidate(dsId)
                response
                    .putHeader("Content-Type", "application/json")
                    .end(table)
            }
            // Failures map to responses as follows: InvalidInputError gives 500 and drops the
            // credentials, RelationNotFoundInMetadataException gives 404, and anything else gives
            // 500.
            case Failure(e) => e match {
                case e: InvalidInputError => {
                    // Only invalid input drops the credentials for dsId; other failures keep them.
                    CredentialFetcher.invalidateCredentials(dsId)
                    response
                        .setStatusCode(500)
                        .end(e.getMessage())
                }
                // A missing relation gives a 404, and neither invalidate call is made for dsId.
                case e: RelationNotFoundInMetadataException => {
                    response
                        .setStatusCode(404)
                        .end(e.getMessage())
                }
                case _ => {
                    response
                        .setStatusCode(500)
                        .end(Option(e.getMessage()).getOrElse(e.getClass.toString))
                }
            }
        }

    /**
     * Same flow as getMetadataIds, but the JSON body holds the DB parameters, and every failure
     * gives a 500.
     */
    def getParameters(response: HttpServerResponse, dsId: String)(implicit context: ExecutionContext) =
        (for {
            info <- infoFetcher.fetchCredentials(dsId)
            properties <- propertiesFetcher.fetchProperties(dsId)
            params <- metadataLoader.getDbParameters(info, Some(properties))
        } yield params) onComplete {
            case Success(params) => {
                logger.debug(s"Obtained DB parameters:\n${params}")
                response
                    .putHeader("Content-Type", "application/json")
                    .end(params)
            }
            case Failure(e) => {
                response
                    .setStatusCode(500)
                    .end(Option(e.getMessage()).getOrElse(e.getClass.toString))
            }
        }

    /**
     * Same flow as getMetadataForLens over the whole schema, but there is no 404 branch, so a
     * missing relation here falls through to the generic 500.
     */
    def getMetadata(response: HttpServerResponse, dsId: String)(implicit context: ExecutionContext) =
        (for {
            info <- infoFetcher.fetchCredentials(dsId)
            properties <- propertiesFetcher.fetchProperties(dsId)
            metadata <- metadataLoader.extractMetadata(info, Some(properties))
        } yield metadata) onComplete {
            case Success(metadata) => {
                logger.debug(s"Obtained DB metadata:\n${metadata}")
                // As in the lens handler, this runs only after extractMetadata succeeded.
                DbMetadataFetcher.invalidate(dsId)
                response
                    .putHeader("Content-Type", "application/json")
                    .end(metadata)
            }
            case Failure(e) => e match {
                case e: InvalidInputError => {
                    // Invalid input drops the credentials for dsId, so the next request fetches
                    // them again instead of reusing them.
                    CredentialFetcher.invalidateCredentials(dsId)
                    response
                        .setStatusCode(500)
                        .end(e.getMessage())
                }
                case _ => {
                    response
                        .setStatusCode(500)
                        .end(Option(e.getMessage()).getOrElse(e.getClass.toString))
                }
            }
        }
}
