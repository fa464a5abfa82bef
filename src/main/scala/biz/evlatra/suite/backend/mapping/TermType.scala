/*
 * Enumerates three RDF term kinds, with circe codecs that read and write each kind by its value
 * name.
 */
package biz.evlatra.suite.backend.mapping

import io.circe._

object TermType extends Enumeration {
  type TermType = Value
  val iri, bNode, literal = Value

  implicit val decoder: Decoder[TermType.Value] = Decoder.decodeEnumeration(TermType)
  implicit val encoder: Encoder[TermType.Value] = Encoder.encodeEnumeration(TermType)
}
