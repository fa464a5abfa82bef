package biz.evlatra.suite.backend.view.expansion

import it.unibz.inf.ontop.model.`type`.DBTermType

/**
 * datatype is optional, so consumers must handle a column without a DB term type.
 */
case class Column(
  name: String,
  datatype: Option[DBTermType],
  isNullable: Boolean)
