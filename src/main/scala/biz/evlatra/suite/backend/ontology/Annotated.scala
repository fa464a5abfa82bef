package biz.evlatra.suite.backend.ontology

/** Ontology entity that carries labels and descriptions. */
trait Annotated {
  /** Labels for the entity, if any. */
  def labels: Option[Seq[StringLiteral]]
  /** Human-readable descriptions for the entity, if any. */
  def descriptions: Option[Seq[StringLiteral]]
}
