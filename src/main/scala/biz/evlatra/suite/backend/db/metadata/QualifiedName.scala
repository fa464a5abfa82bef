/*
 * Declares a contract for values identified by a sequence of name parts.
 */
package biz.evlatra.suite.backend.db.metadata

trait QualifiedName {
  def name: Seq[String]
}
