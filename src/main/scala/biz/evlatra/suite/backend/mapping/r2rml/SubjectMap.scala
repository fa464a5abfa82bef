package biz.evlatra.suite.backend.mapping.r2rml

/**
 * Every subject map is also a TermMap, so TermMapJSON encodes it too.
 */
trait SubjectMap extends TermMap
