package biz.evlatra.suite.backend.mapping.ontopic

/**
 * A sealed, memberless marker, so a match over it is checked for exhaustiveness.
 */
sealed trait Source;

/**
 * The relation name is a sequence of parts; the filter condition is SQL text.
 */
case class RelationSource(relationName: Seq[String], filterCondition: Option[String]) extends Source;
