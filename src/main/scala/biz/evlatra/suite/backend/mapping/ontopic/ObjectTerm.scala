package biz.evlatra.suite.backend.mapping.ontopic

/**
 * A marker with no members that PredicateTerm and MappedTerm both extend.
 */
trait ObjectTerm {
  
};
