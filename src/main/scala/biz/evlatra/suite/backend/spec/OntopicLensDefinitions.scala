package biz.evlatra.suite.backend.spec

/**
 * Relation hashes are kept beside, not inside, the per-lens hashes.
 */
case class OntopicLensDefinitions(relations: Seq[HashedOntopicLensDefinition], hashes: Seq[RelationHash])
