/*
 * Checks a connection setting from JSON without using the shared pool. connectFromJson decodes the
 * JSON into JDBCConnectionInfo and stops on a decode failure. Otherwise testConnection opens one
 * unpooled connection, queries it, and closes it.
 */
package biz.evlatra.suite.backend.db.connection

import java.sql.Connection

import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo
import com.mchange.v2.c3p0.DriverManagerDataSource
import io.circe.generic.extras.Configuration
import io.circe.generic.extras.auto._
import io.circe.parser.decode

object ConnectionTester {
  /**
   * Derived decoders read the JSON field "type" as the discriminator when choosing a subtype.
   */
  implicit val getConfiguration: Configuration =
    Configuration.default.withDiscriminator("type")

  // Decodes connection info from JSON and checks that a connection can be opened with it
  def connectFromJson(json: String): Either[ConnectionError, String] =
    decode[JDBCConnectionInfo](json) match {
      case Left(e) => Left(InvalidInfoError(e.toString))
      case Right(info) => testConnection(info)
    }

  private def testConnection(info: JDBCConnectionInfo): Either[ConnectionError, String] = {
    // An unpooled data source opens a fresh connection on each request, so the test leaves
    // ConnectionPool's cache untouched.
    val source = new DriverManagerDataSource()
    source.setProperties(info.generateAdditionalPropertiesForJDBCConnection(None))
    info.`jdbc.driver`.foreach {
      driver => source.setDriverClass(driver)
    }
    source.setJdbcUrl(info.`jdbc.url`)
    info.`jdbc.user`.foreach {
      user => source.setUser(user)
    }
    info.`jdbc.password`.foreach {
      password => source.setPassword(password)
    }

    // Stays null if opening fails, so the finally block closes only a connection that was actually
    // opened.
    var connection: Connection = null
    try {
      connection = source.getConnection
      val _ = connection.getMetaData.getUserName // Actually check the connection works
      Right("Successfully connected")
    } catch {
      // Every Exception, not just SQLException, becomes InvalidConnectionError.
      case e: Exception => Left(InvalidConnectionError(e.getMessage))
    } finally {
      if (connection ne null) {
        connection.close()
      }
    }
  }
}
