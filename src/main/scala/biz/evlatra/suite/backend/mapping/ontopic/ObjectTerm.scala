/*
 * Models the term forms a mapping places in subject, predicate and object positions, using sealed
 * marker traits so the compiler limits which forms fit each slot. IRI or blank-node forms are both
 * predicates and subjects, and through PredicateTerm also objects; literal forms are objects only.
 * Each comes as a column, constant, dictionary or template, and every one carries a term type.
 */
package biz.evlatra.suite.backend.mapping.ontopic

/**
 * Its sealed subtypes cover eight case classes, so a match over an ObjectTerm is checked against
 * all of them.
 */
sealed trait ObjectTerm extends TermTyped {
  
};

/**
 * Only IRI or blank-node forms extend this, so a literal never fits a predicate slot, while any
 * predicate term still fits an object slot.
 */
sealed trait PredicateTerm extends biz.evlatra.suite.backend.mapping.ontopic.ObjectTerm;

/**
 * It does not extend ObjectTerm, so a subject term won't type-check as an object.
 */
sealed trait SubjectTerm extends TermTyped {
  
};

/**
 * Only the four literal forms extend this, which separates them from IRI terms inside ObjectTerm
 * matches.
 */
sealed trait MappedTerm extends TermTyped with biz.evlatra.suite.backend.mapping.ontopic.ObjectTerm;

case class IriOrBNodeColumn(
  column: String,
  override val termType: TermType,
) extends SimpleTerm with PredicateTerm with SubjectTerm

case class IriOrBNodeConstant(
  value: String,
  override val termType: TermType,
) extends SimpleTerm with PredicateTerm with SubjectTerm

case class IriOrBNodeDictionary(
  override val column: String,
  override val dictionary: Map[String, Seq[String]],
  override val termType: TermType,
) extends DictionaryColumn with PredicateTerm with SubjectTerm

/**
 * Unlike the column and constant forms, this is no SimpleTerm; it gets termType only
 * via TermTyped.
 */
case class IriOrBNodeTemplate(
  template: String,
  bindings: Map[String, String],
  override val termType: TermType,
) extends TermTyped with PredicateTerm with SubjectTerm

/**
 * datatype and language are independent options, and the same pair recurs on every literal form.
 */
case class LiteralColumn(val column: String,
                         val datatype: Option[String],
                         val language: Option[String],
                         val termType: TermType) extends SimpleTerm with MappedTerm

case class LiteralConstant(val value: String,
                           val datatype: Option[String],
                           val language: Option[String],
                           val termType: TermType) extends SimpleTerm with MappedTerm

case class LiteralDictionary(val column: String,
                             val datatype: Option[String],
                             val language: Option[String],
                             val dictionary: Map[String, Seq[String]],
                             val termType: TermType) extends DictionaryColumn with MappedTerm

/**
 * Unlike IriOrBNodeTemplate, it carries no bindings map.
 */
case class LiteralTemplate(val template: String,
                           val datatype: Option[String],
                           val language: Option[String],
                           val termType: TermType) extends MappedTerm
