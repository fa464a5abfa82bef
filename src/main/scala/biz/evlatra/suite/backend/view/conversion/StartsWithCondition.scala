/*
 * Builds an Ontop boolean expression that tests whether a resolved input term starts with a given
 * substring. The input is first resolved to a term and then to a DB type, which is handed on when
 * the substring constant is built. Case-insensitive tests and negated tests are both supported.
 */
package biz.evlatra.suite.backend.view.conversion

import scala.concurrent.{ExecutionContext, Future}

import com.google.common.collect.ImmutableList

import it.unibz.inf.ontop.model.term._

case class StartsWithCondition(
  input: ConditionInput,
  substring: ConditionInput,
  mustHold: Boolean,
  ignoreCase: Boolean
) extends BooleanConditionConverter with Condition {
  def transform(prefix: String, term: ImmutableTerm, suffix: String, parameters: Seq[OntopicAddedColumn])
               (implicit context: ExecutionContext, conversionContext: ConversionContext): Future[ImmutableExpression] = {
    val termFactory = conversionContext.coreSingletons.getTermFactory
    val dbTypeFactory = conversionContext.coreSingletons.getTypeFactory.getDBTypeFactory

    for {
      t <- transformBooleanInput(prefix, term, suffix, parameters, termFactory, input)
      dbType <- conversionContext.transformTerm(t)
    } yield {
      // The DB type found for the input term goes to transformBooleanSubstring along with the
      // substring input.
      val constant = transformBooleanSubstring(termFactory, dbTypeFactory, substring, dbType)
      val expression =
        // When case is ignored, both sides are wrapped in DB upper-case, so 'abcd' starting with
        // 'aB' holds.
        if (ignoreCase) termFactory.getDBStartsWith(ImmutableList.of(
          termFactory.getDBUpper(t),
          termFactory.getDBUpper(constant)
        ))
        else termFactory.getDBStartsWith(ImmutableList.of(
          t,
          constant
        ))
      // With mustHold false, the starts-with test is wrapped in a DB NOT.
      if (mustHold) expression
      else termFactory.getDBNot(expression)
    }
  }
}
