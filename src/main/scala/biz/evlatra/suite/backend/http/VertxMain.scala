/*
 * Program entry point that passes the command-line arguments unchanged to VertxLauncher.
 */
package biz.evlatra.suite.backend.http

object VertxMain {
  def main(args: Array[String]): Unit = VertxLauncher.main(args)
}
