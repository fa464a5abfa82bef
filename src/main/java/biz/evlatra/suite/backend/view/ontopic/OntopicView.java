/*
 * Adds no members to OntopicViewBase; it only gives that interface a distinct subtype.
 */
package biz.evlatra.suite.backend.view.ontopic;

public interface OntopicView extends OntopicViewBase {
}
