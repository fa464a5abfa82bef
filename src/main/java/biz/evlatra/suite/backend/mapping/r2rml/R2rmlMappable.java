/*
 * Declares no members of its own, so it only gives R2rmlNode a narrower subtype.
 */
package biz.evlatra.suite.backend.mapping.r2rml;

public interface R2rmlMappable extends R2rmlNode {
}
