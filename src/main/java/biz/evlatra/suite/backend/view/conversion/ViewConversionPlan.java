/*
 * Declares no members, so it only gives ViewConversionBase a distinct subtype.
 */
package biz.evlatra.suite.backend.view.conversion;

public interface ViewConversionPlan extends ViewConversionBase {
}
