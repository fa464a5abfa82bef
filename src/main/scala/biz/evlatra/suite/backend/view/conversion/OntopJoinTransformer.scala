/*
 * Holds the relations to join together with their column prefixes.
 */
package biz.evlatra.suite.backend.view.conversion

case class OntopJoinTransformer(relations: Seq[OntopRelation], columnPrefixes: Seq[OntopColumnPrefix])
