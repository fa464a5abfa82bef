/*
 * Groups the predicate, object and graph maps of one mapping, and supplies their JSON codec.
 */
package biz.evlatra.suite.backend.mapping
package r2rml

import io.sphere.json._
import io.sphere.json.generic._
import TermMapJSON.{json => termMapJson}

case class PredicateObjectMap(
    predicateMaps: Seq[PredicateMap], 
    objectMaps: Seq[ObjectMap], 
    graphMaps: Seq[GraphMap]
)
object PredicateObjectMap {
  /**
   * jsonProduct derives the codec field by field from apply.
   */
  implicit val json: JSON[PredicateObjectMap] = jsonProduct(apply _)
}
