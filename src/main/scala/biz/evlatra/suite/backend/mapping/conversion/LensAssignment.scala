/*
 * Groups relation identifiers with an optional QuotedID renaming map and optional dictionary
 * elements.
 */
package biz.evlatra.suite.backend.mapping.conversion

import it.unibz.inf.ontop.dbschema.QuotedID

case class LensAssignment(
    relationId: Seq[QuotedID],
    renaming: Option[Map[QuotedID, QuotedID]],
    dictionaryDBElements: Option[DictionaryDBElements]
)
