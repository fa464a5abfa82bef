/*
 * Enumerates two GeoSPARQL literal datatypes; each value's name is its full IRI string.
 */
package biz.evlatra.suite.backend.ontology

object NonXsdDatatype extends Enumeration {
  type NonXsdDatatype = Value
  val WktLiteral = Value("http://www.opengis.net/ont/geosparql#wktLiteral")
  val GmlLiteral = Value("http://www.opengis.net/ont/geosparql#gmlLiteral")
}
