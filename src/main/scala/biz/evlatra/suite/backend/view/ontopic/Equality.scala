/*
 * Holds the two sides of an equality, each as a string.
 */
package biz.evlatra.suite.backend.view.ontopic

case class Equality(first: String, second: String)
