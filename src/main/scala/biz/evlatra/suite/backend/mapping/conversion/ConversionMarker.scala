/*
 * Declares an empty trait in this package that has no members or behaviour.
 */
package biz.evlatra.suite.backend.mapping.conversion

trait ConversionMarker
