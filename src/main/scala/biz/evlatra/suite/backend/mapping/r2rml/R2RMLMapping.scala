/*
 * A mapping: its triples maps plus prefix-to-IRI pairs for the JSON-LD context.
 */
package biz.evlatra.suite.backend.mapping.r2rml

case class R2RMLMapping(triplesMaps: Seq[TriplesMap], prefixes: Map[String, String])
