package biz.evlatra.suite.backend.view.ontopic

/**
 * The lens specs under their earlier names.
 */
trait ViewDefinition extends OntopicViewSpec
