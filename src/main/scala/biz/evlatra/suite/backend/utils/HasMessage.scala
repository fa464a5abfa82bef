/*
 * Declares a universal trait for values that carry a text message.
 */
package biz.evlatra.suite.backend.utils

trait HasMessage extends Any {
  def message: String
}
