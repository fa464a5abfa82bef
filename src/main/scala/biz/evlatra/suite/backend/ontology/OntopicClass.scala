/*
 * Models one ontology class with optional parent class ids, labels and descriptions, plus a
 * derived JSON codec.
 */
package biz.evlatra.suite.backend.ontology

import io.sphere.json.generic._

case class OntopicClass(
    id: String,
    subClassOf: Option[Seq[String]],
    labels: Option[Seq[StringLiteral]],
    descriptions: Option[Seq[StringLiteral]]
) extends Annotated

object OntopicClass {
  implicit val json = jsonProduct(OntopicClass.apply _)
}
