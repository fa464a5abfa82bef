/*
 * Wraps the sequence of AddedColumn values that a definition adds.
 */
package biz.evlatra.suite.backend.view.ontopic

case class AddedIncDef(added: Seq[AddedColumn])
