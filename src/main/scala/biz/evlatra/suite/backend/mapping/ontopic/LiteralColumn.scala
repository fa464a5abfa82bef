package biz.evlatra.suite.backend.mapping.ontopic

import biz.evlatra.suite.backend.db.connection.ConnectionError

/**
 * Case class, so equal fields mean equal terms; both datatype and language may be set.
 */
case class LiteralColumn(val column: String,
                         val datatype: Option[String],
                         val language: Option[String],
                         val termType: TermType) extends ConnectionError with MappedTerm
