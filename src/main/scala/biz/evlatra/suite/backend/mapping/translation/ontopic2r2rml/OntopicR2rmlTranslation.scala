/*
 * Converts a whole Ontopic mapping by running a fresh Ontopic2R2rmlTranslator that uses the given
 * view translator.
 */
package biz.evlatra.suite.backend.mapping.translation.ontopic2r2rml

import biz.evlatra.suite.backend.mapping.ontopic._

import scala.concurrent.ExecutionContext

object OntopicR2rmlTranslation {

  def translate(mapping: OntopicMapping, translator: ViewTranslator)(implicit context: ExecutionContext) =
    new Ontopic2R2rmlTranslator(translator).translate(mapping)

}
