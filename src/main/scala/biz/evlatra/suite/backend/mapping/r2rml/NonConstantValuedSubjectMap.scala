/*
 * Subject maps with non-constant values; language and datatype default to None.
 */
package biz.evlatra.suite.backend.mapping.r2rml

trait NonConstantValuedSubjectMap extends NonConstantValuedTermMap with SubjectMap {
  val language: Option[String] = Option.empty
  val datatype: Option[String] = Option.empty
}
