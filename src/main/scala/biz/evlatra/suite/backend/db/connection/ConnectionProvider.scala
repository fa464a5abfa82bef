/*
 * Contract for obtaining JDBC connections per connection info and discarding cached state for one
 * info or all of them.
 */
package biz.evlatra.suite.backend.db.connection

import java.sql.Connection
import java.util.Properties

import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo

trait ConnectionProvider {
  def getConnection(info: JDBCConnectionInfo, properties: Option[Properties]): Connection

  def invalidate(info: JDBCConnectionInfo): Unit

  def invalidateAll(): Unit
}

object ConnectionProvider {
  type SchemaSpec = String
}
