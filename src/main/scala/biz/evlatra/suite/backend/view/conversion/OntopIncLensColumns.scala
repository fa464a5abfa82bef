/*
 * Groups the added columns and hidden columns of one lens.
 */
package biz.evlatra.suite.backend.view.conversion

case class OntopIncLensColumns(added: Seq[OntopAddedColumn], hidden: Seq[OntopHiddenColumn])
