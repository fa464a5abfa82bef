/*
 * Carries one ontopic mapping alongside its lens definitions as a single immutable value.
 */
package biz.evlatra.suite.backend.spec

import biz.evlatra.suite.backend.mapping.ontopic.OntopicMapping

case class OntopicMappingAndLenses(mapping: OntopicMapping, lenses: OntopicLensDefinitions)
