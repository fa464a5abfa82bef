package biz.evlatra.suite.backend.mapping.ontopic

/**
 * A Map holds one value per key, so duplicate dictionary keys collapse.
 */
case class LiteralDictionary(val column: String,
                             val datatype: Option[String],
                             val language: Option[String],
                             val dictionary: Map[String, String],
                             val termType: TermType) extends DictionaryColumn with MappedTerm
