/*
 * Starts the backend by building one Vert.x instance with a larger worker pool, deploying
 * HttpVerticle by its verticle name, and reporting the result, with the process exiting on
 * failure.
 */
package biz.evlatra.suite.backend.http

import java.util.concurrent.TimeUnit

import io.vertx.lang.scala.{ScalaVerticle, VertxExecutionContext}
import io.vertx.scala.core.{Vertx, VertxOptions}

import scala.util.{Failure, Success}

object VertxLauncher extends App{
  /**
   * The worker pool gets four threads per core but never fewer than 50: 8 cores give 32, which is
   * raised to 50, while 16 cores give 64.
   */
  var options: VertxOptions = VertxOptions()
    .setWorkerPoolSize(Math.max(50, Runtime.getRuntime.availableProcessors << 2))
    .setMaxWorkerExecuteTime(10).setMaxWorkerExecuteTimeUnit(TimeUnit.MINUTES)
    .setBlockedThreadCheckInterval(10000)
  val vertx = Vertx.vertx(options)
  /**
   * Callbacks on deployFuture run on this Vert.x context.
   */
  implicit val executionContext = VertxExecutionContext(vertx.getOrCreateContext())

  /**
   * The deployment call returns at once, and its outcome arrives only through the onComplete
   * callback below.
   */
  val deployFuture = vertx.deployVerticleFuture(ScalaVerticle.nameForVerticle[HttpVerticle])
  deployFuture
    .onComplete{
      case Success(s) => println(s"Successfully deployed verticle $s")
      // A failed deployment ends the process.
      case Failure(e) =>
        println(s"Failed to deploy verticle $e")
        e.printStackTrace()
        sys.exit(1)
    }
}
