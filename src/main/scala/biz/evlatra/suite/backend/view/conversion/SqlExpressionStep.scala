/*
 * Marker trait, and transformColumn reads such steps as ready-made SQL expressions.
 */
package biz.evlatra.suite.backend.view.conversion

trait SqlExpressionStep extends Transformation
