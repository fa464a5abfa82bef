/*
 * Adds nothing to R2rmlMappable; implementers carry only the members inherited through it.
 */
package biz.evlatra.suite.backend.mapping.r2rml;

public interface R2rmlTriplesMap extends R2rmlMappable {
}
