package biz.evlatra.suite.backend.mapping.ontopic

/**
 * Existential key and value types: the compiler checks nothing stored in bindings.
 */
case class OntopicTemplate(template: String, bindings: Map[_, _], termType: biz.evlatra.suite.backend.mapping.ontopic.TermType.Value);
