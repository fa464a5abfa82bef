/*
 * Pairs a sequence of added column definitions with a list of hidden column names.
 */
package biz.evlatra.suite.backend.view.ontopic

case class IncLensColumns(
                           added: Seq[OntopicAddedColumn],
                           hidden: Seq[String]
                         )
