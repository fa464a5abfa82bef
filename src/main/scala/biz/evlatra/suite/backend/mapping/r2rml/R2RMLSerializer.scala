/*
 * Writes an R2RMLMapping as a JSON-LD object with an "@context" and an "@set". The context holds
 * the mapping's prefixes followed by fixed R2RML vocabulary terms. The set holds each triples map,
 * converted with toJValue, so an implicit ToJSON for TriplesMap must be in scope. The companion
 * object exposes this writer as the implicit ToJSON[R2RMLMapping].
 */
package biz.evlatra.suite.backend.mapping.r2rml

import io.sphere.json.{ToJSON, _}
import org.json4s.JsonAST._

class R2RMLSerializer extends ToJSON[R2RMLMapping] {
  val RR = "http://www.w3.org/ns/r2rml#"
  private def vocabIri(s: String) = JString(RR + s)
  private def vocabPair(s: String) = (s, vocabIri(s))
  private def vocabIdPair(s: String) = (s, JObject("@id" -> vocabIri(s), "@type" -> JString("@id")))
  private val RR_VOC = List[(String, JValue)](
    vocabPair("subjectMap"),
    vocabPair("logicalTable"),
    vocabPair("tableName"),
    vocabPair("language"),
    vocabPair("sqlQuery"),
    vocabPair("template"),
    vocabPair("constant"),
    vocabPair("column"),
    vocabIdPair("sqlVersion"),
    vocabIdPair("termType"),
    vocabIdPair("datatype"),
    "classes" -> JObject("@id" -> vocabIri("class"), "@type" -> JString("@id")),
    "predicateObjectMaps" -> vocabIri("predicateObjectMap"),
    "predicateMaps" -> vocabIri("predicateMap"),
    "objectMaps" -> vocabIri("objectMap"),
    "graphMaps" -> vocabIri("graphMap")
  )

  override def write(mapping: R2RMLMapping): JValue = {
    JObject(
      "@context" -> extractContext(mapping.prefixes),
      "@set" -> JArray(mapping.triplesMaps.map(t => toJValue(t)).toList)
    )
  }

  // JSON-LD context: the mapping's prefixes followed by the R2RML vocabulary
  def extractContext(map: Map[String, String]) = {
    val list = map.toList.map(tuple => (tuple._1, JString(tuple._2)))
    JObject(list ++ RR_VOC)
  }
}

object R2RMLSerializer {
  implicit val json: ToJSON[R2RMLMapping] = new R2RMLSerializer
}
