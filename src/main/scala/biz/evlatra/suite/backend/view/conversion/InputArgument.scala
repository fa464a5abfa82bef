/*
 * Singleton marker; as an if-then-else branch it resolves through transformInputArgument.
 */
package biz.evlatra.suite.backend.view.conversion

case object InputArgument extends ConversionValue
