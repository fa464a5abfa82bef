package biz.evlatra.suite.backend.view.ontopic

/**
 * Declares no members of its own; everything comes from NamedLensDefinition.
 */
trait OntopicViewSpec extends NamedLensDefinition
