/*
 * Bundles an extracted mapping, its lenses, prefixes, and sets of class and property strings.
 */
package biz.evlatra.suite.backend.mapping.conversion

case class MappingConversionResult(
    mapping: ExtractedOntopicMapping,
    lenses: OntopicLenses,
    prefixes: Map[String, String],
    classes: Set[String],
    properties: Set[String]
)
