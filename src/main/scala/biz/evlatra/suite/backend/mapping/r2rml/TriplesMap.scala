/*
 * Defines a triples map record and derives its JSON codec using the imported logical-table and
 * subject-map codecs.
 */
package biz.evlatra.suite.backend.mapping.r2rml

import io.sphere.json.generic._

case class TriplesMap(
    logicalTable: LogicalTable,
    subjectMap: SubjectMap,
    predicateObjectMaps: Seq[PredicateObjectMap])
import LogicalTableJSON.{json => logicalTableJson}
import SubjectMapJSON.{json => subjectMapJson}
object TriplesMap {
  implicit val json = jsonProduct(TriplesMap.apply _)
}
