package biz.evlatra.suite.backend.ontology

/** Sorted names of all [[NonXsdDatatype]] values. */
object NonXsdDatatypeNames {
  /**
   * A set of each value's string form, used for membership checks.
   */
  val names: Set[String] = NonXsdDatatype.values.map(_.toString)
}
