package biz.evlatra.suite.backend.mapping.ontopic

/**
 * Bindings map each placeholder name to its column.
 */
case class OntopicTemplate(template: String, bindings: Map[String, String], termType: biz.evlatra.suite.backend.mapping.ontopic.TermType.Value);
