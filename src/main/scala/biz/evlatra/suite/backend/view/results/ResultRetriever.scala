package biz.evlatra.suite.backend.view.results

import biz.evlatra.suite.backend.view.conversion.NamedLens

import scala.concurrent.Future

trait ResultRetriever {
  /**
   * Typed Set[Nothing], so callers can only pass an empty set.
   */
  def retrieve(lens: NamedLens, set: Set[Nothing], b: Boolean): Future[String]
}
