package biz.evlatra.suite.backend.mapping.r2rml

import io.sphere.json._
import io.sphere.json.generic._
import R2RMLSerializerJSON.{json => constantTermJson}

object TermMapJSON {
  /**
   * Serves the Option[R2RMLTermType] fields of the column and template subject maps, without being
   * exported.
   */
  private implicit val r2rmlTermType = R2RMLTermTypeJSON.json

  // The subject maps hold term maps themselves, so their readers and writers refer back to this value.
  implicit val json: JSON[TermMap] = {
    // Graph maps are term maps: this codec is read by name, once it is built
    implicit val graphMapsJson: JSON[Seq[TermMap]] = JSON.seqJSON(shapeless.Lazy(json))
    implicit val simpleConstantValuedTermMapJson: JSON[SimpleConstantValuedTermMap] = jsonProduct(SimpleConstantValuedTermMap.apply _)
    implicit val columnValuedSubjectMapJson: JSON[ColumnValuedSubjectMap] = jsonProduct(ColumnValuedSubjectMap.apply _ : (String, Seq[String], Option[R2RMLTermType], Seq[TermMap]) => ColumnValuedSubjectMap)
    // Unlike in SubjectMapJSON, this apply is ascribed, with a ConstantTerm first field read
    // through constantTermJson.
    implicit val constantValuedSubjectMapJson: JSON[ConstantValuedSubjectMap] = jsonProduct(ConstantValuedSubjectMap.apply _ : (ConstantTerm, Seq[String], Seq[TermMap]) => ConstantValuedSubjectMap)
    implicit val templateValuedSubjectMapJson: JSON[TemplateValuedSubjectMap] = jsonProduct(TemplateValuedSubjectMap.apply _ : (String, Seq[String], Option[R2RMLTermType], Seq[TermMap]) => TemplateValuedSubjectMap)
    implicit val simpleTemplateValuedTermMapJson: JSON[SimpleTemplateValuedTermMap] = jsonProduct(SimpleTemplateValuedTermMap.apply _)
    implicit val simpleColumnValuedTermMapJson: JSON[SimpleColumnValuedTermMap] = jsonProduct(SimpleColumnValuedTermMap.apply _)
    // A TermMap subtype missing from this list can't be encoded or decoded through this codec.
    jsonTypeSwitch[TermMap, ColumnValuedSubjectMap, TemplateValuedSubjectMap, SimpleTemplateValuedTermMap, ConstantValuedSubjectMap, SimpleConstantValuedTermMap, SimpleColumnValuedTermMap](Nil)
  }
}
