package biz.evlatra.suite.backend.view.conversion

/**
 * One step of an added column's transformation pipe.
 */
trait Transformation
