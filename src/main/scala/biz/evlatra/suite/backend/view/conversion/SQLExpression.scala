/*
 * Wraps one raw SQL expression string as a SqlExpressionStep.
 */
package biz.evlatra.suite.backend.view.conversion

import cats.implicits._

case class SQLExpression(expression: String) extends SqlExpressionStep
