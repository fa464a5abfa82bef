/*
 * Wraps an already built OntopicSQLLens so it can serve as a ConversionMarker.
 */
package biz.evlatra.suite.backend.mapping.conversion

import biz.evlatra.suite.backend.view.ontopic.OntopicSQLLens

case class TmpSQLLens(sqlLens: OntopicSQLLens) extends ConversionMarker {

}
