package biz.evlatra.suite.backend.mapping.ontopic

import biz.evlatra.suite.backend.db.connection.ConnectionError

/**
 * The value stays a raw string; nothing here checks it against datatype.
 */
case class LiteralConstant(val value: String,
                           val datatype: Option[String],
                           val language: Option[String],
                           val termType: TermType) extends ConnectionError with MappedTerm
