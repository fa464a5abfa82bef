package biz.evlatra.suite.backend.mapping.ontopic

/**
 * It shares no parent with ObjectTerm, so a subject term won't type-check as an object.
 */
trait SubjectTerm {
  
};
