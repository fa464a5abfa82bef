/*
 * Identifies a dependency ontology by id and version string, with a derived JSON codec.
 */
package biz.evlatra.suite.backend.ontology

import io.sphere.json.generic._

case class OntopicOntologyDependency(id: String, version: String)
object OntopicOntologyDependency {
  implicit val json = jsonProduct(OntopicOntologyDependency.apply _)
}
