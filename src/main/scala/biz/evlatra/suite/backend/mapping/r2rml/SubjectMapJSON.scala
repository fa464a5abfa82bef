/*
 * Builds a JSON codec for SubjectMap that dispatches by type among column-, template- and
 * constant-valued subject maps. The imported TermMap and ConstantTerm codecs and the private
 * term-type codec are the implicits that the derived product codecs need for their fields.
 */
package biz.evlatra.suite.backend.mapping.r2rml

import io.sphere.json._
import io.sphere.json.generic._
import R2RMLSerializerJSON.{json => constantTermJson}
import TermMapJSON.{json => termMapJson}

object SubjectMapJSON {
  private implicit val r2rmlTermType = R2RMLTermTypeJSON.json

  implicit val json: JSON[SubjectMap] = {
    // The ascription fixes which apply signature is eta-expanded into the product codec.
    implicit val columnValuedSubjectMapJson: JSON[ColumnValuedSubjectMap] = jsonProduct(ColumnValuedSubjectMap.apply _ : (String, Seq[String], Option[R2RMLTermType], Seq[TermMap]) => ColumnValuedSubjectMap)
    implicit val templateValuedSubjectMapJson: JSON[TemplateValuedSubjectMap] = jsonProduct(TemplateValuedSubjectMap.apply _ : (String, Seq[String], Option[R2RMLTermType], Seq[TermMap]) => TemplateValuedSubjectMap)
    implicit val constantValuedSubjectMapJson: JSON[ConstantValuedSubjectMap] = jsonProduct(ConstantValuedSubjectMap.apply _)
    jsonTypeSwitch[SubjectMap, ColumnValuedSubjectMap, TemplateValuedSubjectMap, ConstantValuedSubjectMap](Nil)
  }
}
