package biz.evlatra.suite.backend.db.connection

import java.sql.Connection

import biz.evlatra.suite.backend.db.connection.ConnectionProvider.SchemaSpec
import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo

trait ConnectionProvider {
  def getConnection2(info: JDBCConnectionInfo, schema: Option[SchemaSpec]): Connection

  def invalidate(info: JDBCConnectionInfo): Unit

  def invalidateAll(): Unit
}

object ConnectionProvider {
  type SchemaSpec = String
}
