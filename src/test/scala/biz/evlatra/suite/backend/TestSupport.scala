package biz.evlatra.suite.backend

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.sql.DriverManager

import biz.evlatra.suite.backend.http.VertxLauncher
import biz.evlatra.suite.stubs.StoreServiceStub
import io.vertx.scala.core.Vertx
import io.vertx.scala.core.http.HttpServer
import io.vertx.scala.ext.web.handler.BodyHandler
import io.vertx.scala.ext.web.{Router, RoutingContext}

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
 * Once per JVM: the store stand-in on STORE_SERVICE_PORT over a temp folder, and the service started as
 * VertxMain starts it (VertxLauncher deploys HttpVerticle on PROCESS_SERVICE_PORT).
 */
object TestSupport {

  case class Reply(status: Int, body: String, headers: Map[String, String])

  val storeFolder: Path = Files.createTempDirectory("store")

  /** The store stand-in's server; a test that closes it starts it again with `StoreServiceStub.start`. */
  @volatile var store: HttpServer = _

  lazy val vertx: Vertx = {
    VertxLauncher.main(Array())
    store = await(StoreServiceStub.start(VertxLauncher.vertx, storeFolder.toString, sys.env("STORE_SERVICE_PORT").toInt))
    await(VertxLauncher.deployFuture)
    VertxLauncher.vertx
  }

  def await[T](future: Future[T]): T = Await.result(future, 60.seconds)

  /** Creates (or reuses) the H2 in-memory database `name`, runs the statements, gives its JDBC URL. */
  def h2(name: String, statements: String*): String = {
    val url = s"jdbc:h2:mem:$name;DB_CLOSE_DELAY=-1"
    val connection = DriverManager.getConnection(url, "sa", "")
    try statements.foreach(s => connection.createStatement().execute(s)) finally connection.close()
    url
  }

  /**
   * Puts the data source's credentials and custom properties in the store, then its metadata extract as the
   * running service extracts it; gives that extract.
   */
  def registerDataSource(id: String, url: String, properties: Map[String, String] = Map.empty): String = {
    write(s"dbconn/$id.json",
      s"""{"jdbc.url": "$url", "jdbc.user": "sa", "jdbc.password": "", "jdbc.driver": "org.h2.Driver"}""")
    write(s"custom-properties/$id.json",
      properties.map { case (k, v) => s"""{"key": "$k", "value": "$v"}""" }.mkString("[", ",", "]"))
    val extract = request("GET", s"/internal-process-api/db/extract-metadata/$id")
    if (extract.status != 200) throw new IllegalStateException(s"extract-metadata: ${extract.status} ${extract.body}")
    write(s"metadata/$id.json", extract.body)
    extract.body
  }

  def write(relative: String, content: String): Unit = {
    val file = storeFolder.resolve(relative)
    Files.createDirectories(file.getParent)
    Files.write(file, content.getBytes(StandardCharsets.UTF_8))
  }

  private val client = HttpClient.newHttpClient()

  /** Blocking HTTP call; `port` defaults to the running service's. */
  def request(method: String, path: String, body: String = "", headers: Map[String, String] = Map.empty,
              port: Int = sys.env("PROCESS_SERVICE_PORT").toInt): Reply = {
    vertx
    val builder = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port$path"))
      .method(method, if (body.isEmpty) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
    headers.foreach { case (k, v) => builder.header(k, v) }
    val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    Reply(response.statusCode(), response.body(),
      response.headers().map().asScala.map { case (k, v) => k.toLowerCase -> v.asScala.mkString(",") }.toMap)
  }

  @volatile private var handler: RoutingContext => Unit = _

  private lazy val callPort: Int = {
    val router = Router.router(vertx)
    router.route("/call").handler(BodyHandler.create).handler(context => handler(context))
    await(vertx.createHttpServer().requestHandler(r => router.accept(r)).listenFuture(0)).actualPort()
  }

  /**
   * Calls a provider behind the licence check with a real request: `provider` gets the RoutingContext of a
   * request with this method, body and headers, and answers through `ctx.response()`.
   */
  def call(method: String, body: String = "", headers: Map[String, String] = Map.empty)(provider: RoutingContext => Unit): Reply =
    synchronized {
      val port = callPort
      handler = provider
      request(method, "/call", body, headers, port)
    }

  /**
   * Starts the service in a JVM of its own (as `java ... VertxMain`) with these environment variables set
   * (a null value removes one), and waits until its healthcheck answers. The caller destroys the process.
   */
  def startProcess(env: Map[String, String]): Process = {
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString
    val builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
      "biz.evlatra.suite.backend.http.VertxMain").inheritIO()
    env.foreach { case (k, v) => if (v == null) builder.environment().remove(k) else builder.environment().put(k, v) }
    val process = builder.start()
    val port = env.getOrElse("PROCESS_SERVICE_PORT", sys.env("PROCESS_SERVICE_PORT")).toInt
    val deadline = System.currentTimeMillis() + 60000
    while (System.currentTimeMillis() < deadline &&
      scala.util.Try(request("GET", "/process-api/healthcheck", port = port).status).toOption.isEmpty) {
      if (!process.isAlive) throw new IllegalStateException(s"service exited: ${process.exitValue()}")
      Thread.sleep(250)
    }
    process
  }
}
