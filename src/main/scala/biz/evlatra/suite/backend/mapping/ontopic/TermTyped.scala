/*
 * Requires each implementing term to expose its term type as a TermType.Value.
 */
package biz.evlatra.suite.backend.mapping.ontopic

trait TermTyped {
  def termType: biz.evlatra.suite.backend.mapping.ontopic.TermType.Value;
};
