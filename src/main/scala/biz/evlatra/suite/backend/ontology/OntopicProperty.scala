/*
 * Holds one ontology property's id, optional type, parent properties, domains, ranges, inverses
 * and StringLiteral labels and descriptions, mixing in Annotated.
 */
package biz.evlatra.suite.backend.ontology

import io.sphere.json.generic._

case class OntopicProperty(id: String,
                           `type`: Option[String],
                           subPropertyOf: Option[Seq[String]],
                           domains: Option[Seq[String]],
                           ranges: Option[Seq[String]],
                           inverses: Option[Seq[String]],
                           labels: Option[Seq[StringLiteral]],
                           descriptions: Option[Seq[StringLiteral]]) extends Annotated

object OntopicProperty {
  /**
   * The JSON codec is derived from apply, so the backticked field is read and written under the
   * key type.
   */
  implicit val json = jsonProduct(OntopicProperty.apply _)
}
