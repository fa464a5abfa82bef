/*
 * Holds a literal string with an optional data type name, and Concat reads only the string.
 */
package biz.evlatra.suite.backend.view.conversion

import it.unibz.inf.ontop.model.`type`.RDFTermType

case class Constant(value: String, dataType: Option[String]) extends ConversionValue
