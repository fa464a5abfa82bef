/*
 * Literal constant term: lexical text plus optional language tag and datatype.
 */
package biz.evlatra.suite.backend.mapping.r2rml

case class R2RMLLiteralConstant(lexicalValue: String, language: Option[String], datatype: Option[String]) extends Transformable
