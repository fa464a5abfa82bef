// A stand-in for the suite's store service (another server, not in this repository): serves each data source's
// credentials, last DB metadata extract and custom properties from <folder>/dbconn/<id>.json,
// <folder>/metadata/<id>.json and <folder>/custom-properties/<id>.json (404 when missing).
// Start: STORE_SERVICE_PORT=8667 java -cp <classpath> biz.evlatra.suite.stubs.StoreServiceStub <folder>
package biz.evlatra.suite.stubs

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import biz.evlatra.suite.backend.http.ApiPaths
import io.vertx.scala.core.Vertx
import io.vertx.scala.core.http.HttpServer
import io.vertx.scala.ext.web.Router

import scala.concurrent.Future

object StoreServiceStub {

  def start(vertx: Vertx, folder: String, port: Int): Future[HttpServer] = {
    val router = Router.router(vertx)
    Seq(ApiPaths.getInternalStoreDbconnPath -> "dbconn", ApiPaths.getInternalStoreDbMetadataPath -> "metadata",
      ApiPaths.getInternalStoreCustomPropertiesPath -> "custom-properties").foreach { case (path, sub) =>
      router.get(s"$path/:id").handler { context =>
        val file = Paths.get(folder, sub, context.request().getParam("id").mkString + ".json")
        if (Files.isRegularFile(file))
          context.response().putHeader("Content-Type", "application/json")
            .end(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
        else
          context.response().setStatusCode(404).end()
      }
    }
    vertx.createHttpServer().requestHandler(r => router.accept(r)).listenFuture(port)
  }

  def main(args: Array[String]): Unit = {
    start(Vertx.vertx(), args(0), sys.env("STORE_SERVICE_PORT").toInt)
  }
}
