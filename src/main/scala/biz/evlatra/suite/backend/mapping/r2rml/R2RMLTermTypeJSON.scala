/*
 * Writes TermType values as full r2rml IRIs, e.g. TermType.bNode becomes RR+"BlankNode", while
 * reading is delegated to the generic enum reader built by jsonEnum. The companion provides this
 * as the implicit instance.
 */
package biz.evlatra.suite.backend.mapping.r2rml

import biz.evlatra.suite.backend.mapping.TermType
import io.sphere.json.{JSON, _}
import io.sphere.json.generic._
import org.json4s.JsonAST._

class R2RMLTermTypeJSON extends JSON[TermType.Value] {
  val RR               = "http://www.w3.org/ns/r2rml#"
  val defaultJson      = jsonEnum(TermType)

  override def write(value: TermType.Value): JValue = {
    val s = value match {
      case TermType.iri     => RR + "IRI"
      case TermType.bNode   => RR + "BlankNode"
      case TermType.literal => RR + "Literal"
    }
    JString(s)
  }

  override def read(value: JValue) = defaultJson.read(value)
}

object R2RMLTermTypeJSON {
  implicit val json: R2RMLTermTypeJSON = new R2RMLTermTypeJSON
}
