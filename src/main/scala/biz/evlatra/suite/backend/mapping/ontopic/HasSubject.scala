/*
 * Defines the two mapping entry kinds, each tied to a source, a subject term and optional graphs.
 */
package biz.evlatra.suite.backend.mapping.ontopic

/**
 * Being sealed with only these two entry cases, it lets callers read subject from either entry
 * kind, and a match on it is checked for exhaustiveness.
 */
sealed trait HasSubject {
  def subject: biz.evlatra.suite.backend.mapping.ontopic.SubjectTerm;
};

/**
 * class_ is typed as a PredicateTerm, so the class position accepts the same IRI or blank-node
 * forms as a predicate.
 */
case class ClassEntry(
  id: String,
  source: Source,
  override val subject: SubjectTerm,
  class_ : PredicateTerm,
  isIncludedInDefaultGraph: Boolean,
  graphs: Option[Seq[GraphTerm]],
) extends HasSubject

case class PredicateObjectEntry(id: String, source: Source, subject: biz.evlatra.suite.backend.mapping.ontopic.SubjectTerm, predicate: PredicateTerm, `object`: biz.evlatra.suite.backend.mapping.ontopic.ObjectTerm, isIncludedInDefaultGraph: Boolean, graphs: Option[Seq[GraphTerm]]) extends HasSubject;
