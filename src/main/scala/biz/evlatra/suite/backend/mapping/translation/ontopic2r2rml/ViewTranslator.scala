/*
 * Contract for asynchronously turning a Source and a set of FilterCondition values into an R2RML
 * LogicalTable.
 */
package biz.evlatra.suite.backend.mapping.translation.ontopic2r2rml

import biz.evlatra.suite.backend.mapping.ontopic._
import biz.evlatra.suite.backend.mapping.r2rml.LogicalTable

import scala.concurrent.{ExecutionContext, Future}

/**
 * Callers must have an implicit ExecutionContext in scope to call translate.
 */
trait ViewTranslator {

  /**
   * Failures are reported through the returned Future.
   */
  def translate(source: Source, set: Set[FilterCondition])(implicit context: ExecutionContext): Future[LogicalTable]

}
