package biz.evlatra.suite.backend.mapping.ontopic

/**
 * An unsealed, memberless marker, so a match over it gets no exhaustiveness check.
 */
trait Source;
