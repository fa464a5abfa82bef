/*
 * Term map that carries one fixed ConstantTerm rather than column or template values.
 */
package biz.evlatra.suite.backend.mapping.r2rml

case class SimpleConstantValuedTermMap(
    constant: ConstantTerm)
  extends TermMap
