package biz.evlatra.suite.backend.db

import java.lang.management.ManagementFactory

import biz.evlatra.suite.backend.TestSupport
import biz.evlatra.suite.backend.TestSupport.vertx
import biz.evlatra.suite.backend.db.connection.{ConnectionPool, ConnectionTester, InvalidConnectionError, InvalidInfoError}
import biz.evlatra.suite.backend.http.fetch.{CredentialFetcher, CustomPropertiesCache, CustomPropertiesFetcher, DbMetadataFetcher}
import biz.evlatra.suite.backend.http.provider.{ConnectionRefreshProvider, DBMetadataProvider}
import biz.evlatra.suite.stubs.StoreServiceStub
import com.sun.management.UnixOperatingSystemMXBean
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

object DatabaseJobsTest {
  /**
   * Person references city, so the relation extract has a foreign key and a NOT NULL column to
   * report.
   */
  lazy val url: String = TestSupport.h2("dbjobs",
    "CREATE TABLE city(id INT PRIMARY KEY, label VARCHAR(50))",
    "CREATE TABLE person(id INT PRIMARY KEY, name VARCHAR(50) NOT NULL, city_id INT REFERENCES city(id))",
    "INSERT INTO city VALUES (1, 'Bolzano')",
    "INSERT INTO person VALUES (1, 'Ada', 1)")
  /**
   * Registering writes credentials, properties and the service's own metadata extract to the
   * store; the value kept is that extract.
   */
  lazy val extract: String = TestSupport.registerDataSource("dbjobs", url)
  // wired as HttpVerticle wires it
  lazy val provider = new DBMetadataProvider(new CredentialFetcher(() => vertx), new DbMetadataFetcher(() => vertx),
    new ConnectionPool, new CustomPropertiesFetcher(() => vertx))
}

class DatabaseJobsTest {
  import DatabaseJobsTest._

  /**
   * Carries no jdbc.driver, unlike the store file; connectionTestConnects expects url, user and
   * password to be enough.
   */
  private def credentials(password: String) =
    s"""{"jdbc.url": "$url", "jdbc.user": "sa", "jdbc.password": "$password"}"""

  /**
   * Touches extract first so that the data source and its metadata are in the store before the
   * route is called; the body is a JSON array of identifier parts.
   */
  private def relation(body: String) = {
    extract
    TestSupport.request("POST", "/internal-process-api/metadata/extract-relation/dbjobs", body)
  }

  @Test def connectionTestConnects(): Unit =
    assertEquals(Right("Successfully connected"), ConnectionTester.connectFromJson(credentials("")))

  @Test def connectionTestWithAWrongPasswordGivesTheDriversMessage(): Unit =
    ConnectionTester.connectFromJson(credentials("wrong")) match {
      // The driver's own message is passed through in InvalidConnectionError.
      case Left(InvalidConnectionError(message)) => assertTrue(message.contains("Wrong user name or password"), message)
      case other => fail(s"$other")
    }

  @Test def connectionTestOfNoCredentialsIsInvalidInfo(): Unit =
    // JSON lacking the jdbc fields is rejected as InvalidInfoError.
    assertTrue(ConnectionTester.connectFromJson("""{"user": 1}""").left.exists(_.isInstanceOf[InvalidInfoError]))

  @Test def relationIdsListEveryTable(): Unit = {
    extract
    // TestSupport.call runs the provider on a real RoutingContext, so the reply is exactly what
    // the provider writes to the response.
    val reply = TestSupport.call("GET")(ctx => provider.getMetadataIds(ctx.response(), "dbjobs"))
    assertEquals(200, reply.status)
    assertTrue(reply.body.contains("PERSON") && reply.body.contains("CITY"), reply.body)
  }

  @Test def oneRelationHasColumnsKeysAndForeignKeys(): Unit = {
    val reply = relation("""["PUBLIC", "PERSON"]""")
    assertEquals(200, reply.status)
    // H2 folds unquoted names to upper case, hence PERSON, NAME and CITY; CITY appears as the
    // foreign key's target.
    assertTrue(Seq("columns", "NAME", "isNullable", "uniqueConstraints", "foreignKeys", "CITY").forall(reply.body.contains), reply.body)
  }

  @Test def unknownRelationIsNotFound(): Unit =
    assertEquals(404, relation("""["PUBLIC", "NOBODY"]""").status)

  @Test def relationBodyWithoutArrayIsRefused(): Unit = {
    val reply = relation("""{"name": "PERSON"}""")
    // A body that is not an array is answered with 500 and the route's message.
    assertEquals(500, reply.status)
    assertTrue(reply.body.contains("Invalid relation ids entry provided"), reply.body)
  }

  @Test def dbParametersNameTheDbms(): Unit = {
    extract
    val reply = TestSupport.call("GET")(ctx => provider.getParameters(ctx.response(), "dbjobs"))
    assertEquals(200, reply.status)
    assertTrue(reply.body.contains("quotationString") && reply.body.contains("H2"), reply.body)
  }

  @Test def fullExtractHoldsTheTables(): Unit = {
    val reply = TestSupport.request("GET", "/internal-process-api/db/extract-metadata/dbjobs")
    assertEquals(200, reply.status)
    assertTrue(reply.body.contains("relations") && reply.body.contains("PERSON"), reply.body)
  }

  @Test def connectionRefreshDropsThePooledSource(): Unit = {
    extract
    val refresher = new ConnectionRefreshProvider(new CredentialFetcher(() => vertx), new ConnectionPool)
    val reply = TestSupport.call("DELETE")(ctx => refresher.refreshConnection(ctx.response(), "dbjobs"))
    assertEquals(200, reply.status)
    assertEquals("", reply.body)
  }

  @Test def cacheInvalidationMakesTheNextCallReadTheStore(): Unit = {
    val credentials = new CredentialFetcher(() => vertx)
    val properties = new CustomPropertiesFetcher(() => vertx)
    TestSupport.write("dbconn/cached.json", """{"jdbc.url": "jdbc:h2:mem:first"}""")
    TestSupport.write("custom-properties/cached.json", """[{"key": "a", "value": "1"}]""")
    assertEquals("jdbc:h2:mem:first", TestSupport.await(credentials.fetchCredentials("cached")).`jdbc.url`)
    assertEquals("1", TestSupport.await(properties.fetchProperties("cached")).getProperty("a"))
    TestSupport.write("dbconn/cached.json", """{"jdbc.url": "jdbc:h2:mem:second"}""")
    TestSupport.write("custom-properties/cached.json", """[{"key": "a", "value": "2"}]""")
    // The store has changed, but the credential fetcher still returns the cached first URL.
    assertEquals("jdbc:h2:mem:first", TestSupport.await(credentials.fetchCredentials("cached")).`jdbc.url`)
    // what the cache route calls for the store caches
    CustomPropertiesCache.getCache.invalidate("cached")
    CredentialFetcher.invalidateCredentials("cached")
    DbMetadataFetcher.invalidate("cached")
    // After invalidation, both fetchers read the store again and see the second values.
    assertEquals("jdbc:h2:mem:second", TestSupport.await(credentials.fetchCredentials("cached")).`jdbc.url`)
    assertEquals("2", TestSupport.await(properties.fetchProperties("cached")).getProperty("a"))
  }

  @Test def storeErrorStatusFailsTheFetchAndIsNotCached(): Unit = {
    val credentials = new CredentialFetcher(() => vertx)
    val metadata = new DbMetadataFetcher(() => vertx)
    val properties = new CustomPropertiesFetcher(() => vertx)
    Seq(credentials.fetchCredentials("later"), metadata.fetchMetadata("later"), properties.fetchProperties("later")).foreach { f =>
      // Nothing is in the store under this id yet, so each fetch fails with the store's 404 in its
      // message.
      val e = assertThrows(classOf[Exception], () => TestSupport.await(f))
      assertTrue(e.getMessage.contains("(received status: 404)"), e.getMessage)
    }
    TestSupport.write("dbconn/later.json", """{"jdbc.url": "jdbc:h2:mem:later"}""")
    TestSupport.write("metadata/later.json", """{"relations": []}""")
    TestSupport.write("custom-properties/later.json", """[{"key": "a", "value": "1"}]""")
    // The same ids now succeed, which shows that the failures were not cached.
    assertEquals("jdbc:h2:mem:later", TestSupport.await(credentials.fetchCredentials("later")).`jdbc.url`)
    assertEquals("""{"relations": []}""", TestSupport.await(metadata.fetchMetadata("later")))
    assertEquals("1", TestSupport.await(properties.fetchProperties("later")).getProperty("a"))
  }

  @Test def unreachableStoreFailsTheFetch(): Unit = {
    val fetches = Seq(() => new CredentialFetcher(() => vertx).fetchCredentials("down"),
      () => new DbMetadataFetcher(() => vertx).fetchMetadata("down"), () => new CustomPropertiesFetcher(() => vertx).fetchProperties("down"))
    vertx
    TestSupport.await(TestSupport.store.closeFuture())
    // The fetches are only built and run here, after the store is closed; the finally restarts the
    // store on the same port and folder whatever the outcome, because later tests depend on it.
    try fetches.foreach(fetch => assertTrue(Await.ready(fetch(), 20.seconds).value.get.isFailure))
    finally TestSupport.store = TestSupport.await(StoreServiceStub.start(vertx, TestSupport.storeFolder.toString, sys.env("STORE_SERVICE_PORT").toInt))
  }

  @Test def fetchesReuseTheirConnections(): Unit = {
    val credentials = new CredentialFetcher(() => vertx)
    TestSupport.write("dbconn/reused.json", """{"jdbc.url": "jdbc:h2:mem:reused"}""")
    // The first fetch opens any connection before the descriptor count is taken.
    TestSupport.await(credentials.fetchCredentials("reused"))
    val os = ManagementFactory.getOperatingSystemMXBean.asInstanceOf[UnixOperatingSystemMXBean]
    val before = os.getOpenFileDescriptorCount
    (1 to 10).foreach { _ =>
      CredentialFetcher.invalidateCredentials("reused")
      TestSupport.await(credentials.fetchCredentials("reused"))
    }
    // Ten uncached fetches must add fewer than ten open descriptors, so the fetches cannot each
    // leave a new connection open.
    assertTrue(os.getOpenFileDescriptorCount - before < 10, s"${os.getOpenFileDescriptorCount - before} more open files")
  }
}
