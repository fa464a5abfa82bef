/*
 * Wraps a ConnectionProvider so that the JDBC connection for one JDBCConnectionInfo and optional
 * settings is opened only when first requested. Every later request gets that same connection
 * until it is closed.
 */
package biz.evlatra.suite.backend.view.internal

import java.sql.Connection
import java.util.Properties
import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo
import it.unibz.inf.ontop.utils.LocalJDBCConnectionUtils.AbstractLazyConnection

final class LazyJdbcConnection(connectionSource: ConnectionProvider,
                               connectionInfo: JDBCConnectionInfo,
                               settings: Option[Properties]) extends AbstractLazyConnection  {
  /**
   * Stays None until the first getConnection call, then holds the single connection this object
   * opened.
   */
  private var cachedConnection: Option[Connection] = None

  /**
    * Opens the connection on first use and reuses it afterwards.
    */
  override final def getConnection(): Connection = synchronized {
    if (cachedConnection.isEmpty) {
      cachedConnection = Some(connectionSource.getConnection(connectionInfo, settings))
    }
    cachedConnection.get
  }

  override final def closeConnection(): Unit = {
    // Closes the cached connection if one exists; if getConnection was never called, nothing is
    // opened just to be closed.
    cachedConnection.foreach(_.close())
  }

}
