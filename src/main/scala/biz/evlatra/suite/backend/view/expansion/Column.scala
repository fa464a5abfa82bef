package biz.evlatra.suite.backend.view.expansion

/**
 * datatype (the name of the DB term type) is optional, so consumers must handle a column without one.
 */
case class Column(
  name: String,
  datatype: Option[String],
  isNullable: Boolean)
