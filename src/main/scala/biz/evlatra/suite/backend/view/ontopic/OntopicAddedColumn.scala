/*
 * Defines a named column from an optional input column through a sequence of transformation pipes.
 */
package biz.evlatra.suite.backend.view.ontopic

case class OntopicAddedColumn(name: String,
                              inputColumn: Option[String],
                              transformations: Seq[ColumnTransformationPipe])
