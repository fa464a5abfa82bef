/*
 * Type aliases for conversion; LensAssigner is LensProvider, dictionary constants are Strings.
 */
package biz.evlatra.suite.backend.mapping

package object conversion {
  type TmpLens = ConversionMarker
  type LensAssigner = LensProvider
  type DictionaryDBConstant = String
}
