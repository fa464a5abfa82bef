/*
 * Declares nothing beyond ViewConversionElement, so it only narrows that type.
 */
package biz.evlatra.suite.backend.view.conversion;

public interface ViewConversionStep extends ViewConversionElement {
}
