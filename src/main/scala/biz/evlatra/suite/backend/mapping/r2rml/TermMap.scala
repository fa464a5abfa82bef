/*
 * Declares the memberless trait TermMap, which TermMapJSON encodes by type.
 */
package biz.evlatra.suite.backend.mapping.r2rml

trait TermMap
