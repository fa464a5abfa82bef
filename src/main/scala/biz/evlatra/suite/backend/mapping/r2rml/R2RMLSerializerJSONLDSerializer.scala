/*
 * Writes constant terms as JSON-LD objects: literals become "@value" objects with an optional
 * language or type, and IRI or blank-node constants become "@id" objects.
 */
package biz.evlatra.suite.backend.mapping.r2rml

import io.sphere.json._
import org.json4s._

class R2RMLSerializerJSONLDSerializer extends JSON[Transformable] {
  override def write(f: Transformable): JValue = {
    f match {
      case l: R2RMLLiteralConstant =>
        serializeLiteral(l.lexicalValue, l.language, l.datatype)
      case a: R2RMLIriOrBNodeConstant =>
        serializeIriOrBnode(a.lexicalValue)
    }
  }

  // The datatype is only written when no language tag is present
  def serializeLiteral(s: String, language: Option[String], datatype: Option[String]): JValue = {
    // Example: ("5", None, Some(d)) gives {"@value":"5","@type":d}, while ("a", Some("en"),
    // Some(d)) gives {"@value":"a","@language":"en"} with the datatype dropped.
    JObject((("@value", JString(s))::Nil) ++ language.map(l => ("@language", JString(l))).toList ++ (if (language.isEmpty) datatype.map(d => ("@type", JString(d))).toList else Nil): _*)
  }

  def serializeIriOrBnode(s: String): JValue = {
    JObject(("@id", JString(s))::Nil: _*)
  }

  // Reading is not supported
  override def read(value: JValue): JValidation[Transformable] = ???
}
