/*
 * Holds a text value with an optional language tag, with a JSON codec derived from its
 * constructor.
 */
package biz.evlatra.suite.backend.ontology

import io.sphere.json.generic._

case class StringLiteral(value: String, language: Option[String])

object StringLiteral {
  implicit val json = jsonProduct(StringLiteral.apply _)
}
