package biz.evlatra.suite.backend.mapping.ontopic

/**
 * Both element types are existential, so readers must cast the contents.
 */
case class RelationSource(relationName: Seq[_], filterCondition: Option[_]) extends Source;
