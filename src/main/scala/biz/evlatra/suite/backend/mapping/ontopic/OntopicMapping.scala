/*
 * Bundles a sequence of mapping entries with a string-to-string prefix table as one value.
 */
package biz.evlatra.suite.backend.mapping.ontopic

case class OntopicMapping(entries: Seq[MappingEntry], prefixes: Map[String, String])
