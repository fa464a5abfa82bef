/*
 * Associates a multi-part relation name, a string sequence, with one hash string.
 */
package biz.evlatra.suite.backend.spec

case class RelationHash(name: Seq[String], hash: String)
