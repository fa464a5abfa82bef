package biz.evlatra.suite.backend.mapping.conversion

import biz.evlatra.suite.backend.db.jooq.ontopiczio.mapping.tables.definitions._

case class ExtractedOntopicMapping(
    entries: Seq[MappingEntryRecord],
    templates: Seq[TemplateRecord]
)
