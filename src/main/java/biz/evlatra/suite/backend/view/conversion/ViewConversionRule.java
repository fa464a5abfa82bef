/*
 * Adds no members to ViewConversionNode; any implementation needs only what that interface
 * declares.
 */
package biz.evlatra.suite.backend.view.conversion;

public interface ViewConversionRule extends ViewConversionNode {
}
