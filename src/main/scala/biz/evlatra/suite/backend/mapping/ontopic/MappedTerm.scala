package biz.evlatra.suite.backend.mapping.ontopic

/**
 * Accepted wherever an ObjectTerm is expected, and it always carries a termType.
 */
trait MappedTerm extends TermTyped with biz.evlatra.suite.backend.mapping.ontopic.ObjectTerm;
