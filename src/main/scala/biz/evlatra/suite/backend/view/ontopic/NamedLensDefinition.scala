package biz.evlatra.suite.backend.view.ontopic

/**
 * A lens spec's name, as identifier parts.
 */
trait NamedLensDefinition {
  def name: Seq[OntopicColumnName]
}
