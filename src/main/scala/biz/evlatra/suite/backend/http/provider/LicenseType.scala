/*
 * Immutable record of a license type string with three optional string attributes.
 */
package biz.evlatra.suite.backend.http.provider

case class LicenseType(licenseType: String, licenseFormat: Option[String], expiryDate: Option[String], edition: Option[String])
