// A stand-in for the AWS instance-metadata endpoint: answers the product-codes path with no product code (empty body).
// Start: java -cp <classpath> biz.evlatra.suite.stubs.AwsMetadataStub <port>
// and point the service at it: AWS_METADATA_URL=http://127.0.0.1:<port>/latest/meta-data/product-codes
package biz.evlatra.suite.stubs

import io.vertx.scala.core.Vertx
import io.vertx.scala.core.http.HttpServer
import io.vertx.scala.ext.web.Router

import scala.concurrent.Future

object AwsMetadataStub {

  def start(vertx: Vertx, port: Int): Future[HttpServer] = {
    val router = Router.router(vertx)
    router.get("/latest/meta-data/product-codes").handler(_.response().end())
    vertx.createHttpServer().requestHandler(r => router.accept(r)).listenFuture(port)
  }

  def main(args: Array[String]): Unit = {
    start(Vertx.vertx(), args(0).toInt)
  }
}
