/*
 * Bundles ontopic view specs with relation hashes in two independent sequences, with no index
 * pairing enforced.
 */
package biz.evlatra.suite.backend.spec

import biz.evlatra.suite.backend.view.ontopic.OntopicViewSpec

case class OntopicLensDefinitions(relations: Seq[OntopicViewSpec], hashes: Seq[RelationHash])
