package biz.evlatra.suite.backend.view.conversion

/**
 * An argument of a transformation or condition: the input, a column, a constant, ...
 */
trait ConditionInput
