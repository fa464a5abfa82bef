/*
 * Interface that lists lens specs and assigns a lens to a source table, with a flag for clean
 * selection.
 */
package biz.evlatra.suite.backend.mapping.conversion

import biz.evlatra.suite.backend.view.ontopic.OntopicViewSpec

trait LensProvider {
  def lenses(): Seq[OntopicViewSpec]

  def assignLens(table: String, cleanSelection: Boolean): LensAssignment
}
