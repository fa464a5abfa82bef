package biz.evlatra.suite.backend.mapping.conversion

/**
 * A None and an empty map are different values, and case-class equality treats them as unequal.
 */
case class LensAssignment(
    relationId: Seq[String],
    renaming: Option[Map[String, String]],
    dictionaryDBElements: Option[DictionaryDBElements]
)
