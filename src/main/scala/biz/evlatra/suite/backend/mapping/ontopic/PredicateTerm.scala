package biz.evlatra.suite.backend.mapping.ontopic

/**
 * Because it extends ObjectTerm, any predicate term also type-checks as an object.
 */
trait PredicateTerm extends biz.evlatra.suite.backend.mapping.ontopic.ObjectTerm;
