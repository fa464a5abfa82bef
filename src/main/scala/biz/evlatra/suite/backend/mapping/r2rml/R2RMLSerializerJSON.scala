/*
 * Exposes the ConstantTerm codec, with the term-type codec in implicit scope.
 */
package biz.evlatra.suite.backend.mapping.r2rml

import io.sphere.json._

object R2RMLSerializerJSON {
  implicit val r2rmlTermType = R2RMLTermTypeJSON.json
  implicit val json: JSON[ConstantTerm] = new R2RMLSerializerJSONLDSerializer
}
