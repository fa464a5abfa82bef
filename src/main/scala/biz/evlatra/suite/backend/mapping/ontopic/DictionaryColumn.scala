/*
 * Declares a typed term that pairs a column with a string-to-sequence dictionary.
 */
package biz.evlatra.suite.backend.mapping.ontopic

trait DictionaryColumn extends TermTyped {
  def column: String
  def dictionary: Map[String, Seq[String]]
};
