/*
 * Holds a sequence of named lens definitions, such as SQLLens values.
 */
package biz.evlatra.suite.backend.view.conversion

import biz.evlatra.suite.backend.view.ontopic.NamedLensDefinition

case class OntopLensDefinitions(
  relations: Seq[NamedLens]
)
