/*
 * Declares an empty interface, so implementers gain the type without any methods.
 */
package biz.evlatra.suite.backend.mapping.r2rml;

public interface R2rmlNode {
}
