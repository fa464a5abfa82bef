/*
 * A marker value among conversion values that carries no data of its own.
 */
package biz.evlatra.suite.backend.view.conversion

case object NullValue extends ConversionValue
