/*
 * Bundles an ontology's classes, properties, prefix map and optional dependency list, with a JSON
 * codec derived from the case-class constructor.
 */
package biz.evlatra.suite.backend.ontology

import io.sphere.json.generic._

case class OntopicOntology(
    classes: Seq[OntopicClass],
    properties: Seq[OntopicProperty],
    prefixes: Map[String, String],
    dependencies: Option[Seq[OntopicOntologyDependency]]
)
object OntopicOntology {
  implicit val json = jsonProduct(OntopicOntology.apply _)
}
