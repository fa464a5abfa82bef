/*
 * Declares an abstract asynchronous operation that yields a string for a named lens under filter
 * conditions.
 */
package biz.evlatra.suite.backend.view.results

import biz.evlatra.suite.backend.mapping.translation.ontopic2r2rml.FilterCondition
import biz.evlatra.suite.backend.view.conversion.NamedLens

import scala.concurrent.Future

trait ResultRetriever {
  /**
   * Filter conditions arrive as a Set, so duplicates collapse and their order is not kept.
   */
  def retrieve(lens: NamedLens, set: Set[FilterCondition], shortFormLenses: Boolean): Future[String]
}
