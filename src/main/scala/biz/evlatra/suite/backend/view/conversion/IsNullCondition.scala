/*
 * Produces a boolean null test on one input. The input is first resolved to a term, then wrapped
 * in IS NULL when mustHold is true or IS NOT NULL when it is false, with the mapping run on the
 * implicit execution context.
 */
package biz.evlatra.suite.backend.view.conversion

import it.unibz.inf.ontop.model.term.ImmutableTerm

import scala.concurrent.ExecutionContext

case class IsNullCondition(input: ConditionInput, mustHold: Boolean) extends BooleanConditionConverter with Condition {
  def transform(tableName: String,
                term: ImmutableTerm,
                alias: String,
                path: Seq[OntopicAddedColumn])(
                  implicit context: ExecutionContext, conversionContext: ConversionContext) = {
    val termFactory = conversionContext.getCoreSingletons.getTermFactory
    transformBooleanInput(tableName, term, alias, path, termFactory, input)
      .map { inputTerm ⇒
        if (mustHold) termFactory.getDBIsNull(inputTerm)
        else termFactory.getDBIsNotNull(inputTerm)
      }(context)
  }
}
