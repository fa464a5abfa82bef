/*
 * Wraps a sequence of OntopicViewSpec relations as a single value.
 */
package biz.evlatra.suite.backend.mapping.conversion

import biz.evlatra.suite.backend.view.ontopic.OntopicViewSpec

case class OntopicLenses(relations: Seq[OntopicViewSpec])
