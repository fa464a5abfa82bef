/*
 * Immutable pairing of a single ontopic view spec with its hash strings, kept as an ordered
 * sequence.
 */
package biz.evlatra.suite.backend.spec

import biz.evlatra.suite.backend.view.ontopic.OntopicViewSpec

case class HashedOntopicLensDefinition(lens: OntopicViewSpec, hashes: Seq[String])
