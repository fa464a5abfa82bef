/*
 * Declares a provider class with no fields or methods.
 */
package biz.evlatra.suite.backend.http.provider

class EmptyProvider {

}
