/*
 * Refreshes the database connection of one data source over HTTP: it fetches the stored
 * credentials for dsId and passes them to the connection provider's invalidate. The response then
 * ends with an empty body on success, or with a 500 and the error text on failure.
 */
package biz.evlatra.suite.backend.http.provider

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.http.fetch.CredentialFetcher

import io.vertx.scala.core.http.HttpServerResponse

import scala.util.Failure
import scala.util.Success
import scala.concurrent.ExecutionContext

class ConnectionRefreshProvider(
    private val infoFetcher: CredentialFetcher,
    private val connectionManager: ConnectionProvider
) {
    def refreshConnection(response: HttpServerResponse, dsId: String)(implicit context: ExecutionContext) =
        (for {
            info <- infoFetcher.fetchCredentials(dsId)
        } yield connectionManager.invalidate(info)) onComplete {
            case Success(_) => {
                response
                    .end()
            }
            case Failure(e) => {
                response
                    .setStatusCode(500)
                    .end(Option(e.getMessage()).getOrElse(e.getClass.toString))
            }
        }
}
