package biz.evlatra.suite.backend.mapping.ontopic

/**
 * The column and constant forms of a term.
 */
trait SimpleTerm extends TermTyped
