package biz.evlatra.suite.backend.mapping.ontopic

/**
 * Lets callers read the subject without matching on the concrete entry type.
 */
trait HasSubject {
  def subject: biz.evlatra.suite.backend.mapping.ontopic.SubjectTerm;
};
