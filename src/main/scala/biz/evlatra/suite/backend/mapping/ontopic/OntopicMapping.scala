package biz.evlatra.suite.backend.mapping.ontopic

/**
 * Entries keep their order and may repeat; prefixes hold one namespace each.
 */
case class OntopicMapping(entries: Seq[MappedTerm], prefixes: Map[String, String])
