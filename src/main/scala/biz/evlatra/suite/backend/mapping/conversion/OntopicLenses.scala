package biz.evlatra.suite.backend.mapping.conversion

/**
 * A Seq keeps the order of the assignments and allows duplicates.
 */
case class OntopicLenses(relations: Seq[LensAssignment])
