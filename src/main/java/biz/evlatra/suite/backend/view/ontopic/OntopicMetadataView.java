/*
 * Declares no further methods, so it exposes only what MetadataAccess declares under a narrower
 * subtype.
 */
package biz.evlatra.suite.backend.view.ontopic;

import biz.evlatra.suite.backend.db.metadata.MetadataAccess;

public interface OntopicMetadataView extends MetadataAccess {
}
