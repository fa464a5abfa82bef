/*
 * Holds a constant term as its raw lexical string.
 */
package biz.evlatra.suite.backend.mapping
package r2rml

case class R2RMLIriOrBNodeConstant(lexicalValue: String) extends ConstantTerm
