/*
 * Declares an empty interface, so implementers gain the type without any methods.
 */
package biz.evlatra.suite.backend.view.ontopic;

public interface OntopicViewBase {
}
