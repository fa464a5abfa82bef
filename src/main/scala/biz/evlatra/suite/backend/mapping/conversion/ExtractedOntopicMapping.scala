/*
 * Carries mapping entries and templates together as one immutable, structurally comparable value.
 */
package biz.evlatra.suite.backend.mapping.conversion

import biz.evlatra.suite.backend.mapping.ontopic.{MappingEntry, OntopicTemplate}

case class ExtractedOntopicMapping(
    entries: Seq[MappingEntry],
    templates: Seq[OntopicTemplate]
)
