/*
 * Hands out JDBC connections from c3p0 pools that are cached per connection info in a Guava cache.
 * On a cache miss, getConnection builds and configures a new ComboPooledDataSource, stores it,
 * then borrows a connection from it. invalidate and invalidateAll evict entries, and the removal
 * listener closes the evicted pool.
 */
package biz.evlatra.suite.backend.db.connection

import java.sql.{Connection, SQLException}
import java.util.Properties
import java.util.concurrent.TimeUnit

import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo
import com.google.common.cache.{Cache, CacheBuilder, RemovalListener, RemovalNotification}
import com.mchange.v2.c3p0.{ComboPooledDataSource, PooledDataSource}

// Default connection pool. Caches one pooled data source per connection info; an entry expires 40 minutes after
// its last access, and its data source is closed when it is removed from the cache.
final class ConnectionPool extends ConnectionProvider {
  /**
   * The loader runs only when no pool is cached for this info, so settings below apply once per
   * info until the entry is evicted.
   */
  override def getConnection(info: JDBCConnectionInfo, properties: Option[Properties]): Connection = cache.get(info, () => {
    val source = new ComboPooledDataSource()

    info.`jdbc.driver`.foreach {
      driver => source.setDriverClass(driver)
    }
    source.setProperties(info.generateAdditionalPropertiesForJDBCConnection(properties))
    source.setJdbcUrl(info.`jdbc.url`)
    info.`jdbc.user`.foreach {
      user => source.setUser(user)
    }
    info.`jdbc.password`.foreach {
      password => source.setPassword(password)
    }

    source.setMaxIdleTime(600) // 10 minutes
    // Zero minimum lets an idle pool shrink to no open connections.
    source.setMinPoolSize(0)
    source.setAcquireRetryAttempts(10)
    source.setMaxIdleTimeExcessConnections(1800) // 30 minutes
    source.setMaxConnectionAge(6000) // 100 minutes
    source
  }).getConnection

  override def invalidateAll(): Unit = cache.invalidateAll()

  override def invalidate(info: JDBCConnectionInfo): Unit = cache.invalidate(info)

  /**
   * Keys are compared by JDBCConnectionInfo equality, so infos that are equal share one pool.
   */
  private val cache: Cache[JDBCConnectionInfo, PooledDataSource] = CacheBuilder.newBuilder
    .expireAfterAccess(40, TimeUnit.MINUTES)
    .removalListener(new RemovalListener[JDBCConnectionInfo, PooledDataSource] {
      override def onRemoval(notification: RemovalNotification[JDBCConnectionInfo, PooledDataSource]): Unit = {
        try {
          // Runs on explicit invalidation and on expiry alike, closing every connection of that
          // pool.
          notification.getValue.close()
        } catch {
          case e: SQLException =>
        }
      }
    })
    .build().asInstanceOf[Cache[JDBCConnectionInfo, PooledDataSource]]
}
