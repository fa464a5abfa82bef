package biz.evlatra.suite.backend.mapping.ontopic

/**
 * Column and dictionary fulfil DictionaryColumn; the same type also serves as subject or
 * predicate.
 */
case class IriOrBNodeDictionary(
  override val column: String,
  override val dictionary: Map[String, String],
  override val termType: TermType,
) extends DictionaryColumn with PredicateTerm with SubjectTerm
