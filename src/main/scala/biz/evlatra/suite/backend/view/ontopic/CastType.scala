/*
 * Lists the names of the types a value can be cast to.
 */
package biz.evlatra.suite.backend.view.ontopic

object CastType extends Enumeration {
  type CastType = Value
  /**
   * Each constant is a plain String rather than a Value, so it compares equal to its own text.
   */
  val STRING = "STRING"
  val HEXBINARY = "HEXBINARY"
  val LARGE_INTEGER = "LARGE_INTEGER"
  val DECIMAL = "DECIMAL"
  val DOUBLE = "DOUBLE"
  val BOOLEAN = "BOOLEAN"
  val DATE = "DATE"
  val TIME = "TIME"
  val DATETIMESTAMP = "DATETIMESTAMP"
  val GEOMETRY = "GEOMETRY"
  val GEOGRAPHY = "GEOGRAPHY"
}
