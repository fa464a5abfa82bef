/*
 * Declares ProviderHolder, a final class without fields, methods or constructor parameters.
 */
package biz.evlatra.suite.backend.http.provider

final class ProviderHolder {

}
