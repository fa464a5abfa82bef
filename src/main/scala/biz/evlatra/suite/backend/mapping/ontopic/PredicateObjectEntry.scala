package biz.evlatra.suite.backend.mapping.ontopic

/**
 * Backticks are required because object is a Scala keyword; subject fulfils HasSubject.
 */
case class PredicateObjectEntry(id: String, source: Source, subject: biz.evlatra.suite.backend.mapping.ontopic.SubjectTerm, predicate: PredicateTerm, `object`: biz.evlatra.suite.backend.mapping.ontopic.ObjectTerm, isIncludedInDefaultGraph: Boolean, graphs: Option[_]) extends HasSubject;
