/*
 * Wraps an ordered sequence of Column descriptions: name, optional datatype and nullability.
 */
package biz.evlatra.suite.backend.view.expansion

case class ExpandedLens(
  columns: Seq[Column]
)
