/*
 * Builds a database-level boolean expression that tests whether an input term contains a substring
 * constant. The input is converted to a term first, and its type is resolved through the context.
 * That type shapes how the substring becomes a constant, and case folding and negation are applied
 * last.
 */
package biz.evlatra.suite.backend.view.conversion

import com.google.common.collect.ImmutableList
import it.unibz.inf.ontop.model.`type`._
import it.unibz.inf.ontop.model.term._

import scala.concurrent.{ExecutionContext, Future}

case class ContainsCondition(input: ConditionInput, substring: ConditionInput, mustHold: Boolean, ignoreCase: Boolean) extends BooleanConditionConverter with Condition {

  override def transform(catalog: String, schema: ImmutableTerm, table: String, currentColumns: Seq[OntopicAddedColumn])
                        (implicit executor: ExecutionContext, ctx: ConversionContext): Future[ImmutableExpression] = {

    val termFactory: TermFactory = ctx.getCoreSingletons.getTermFactory
    val dbTypeFactory: DBTypeFactory = ctx.getCoreSingletons.getTypeFactory.getDBTypeFactory

    for {
      givenTerm <- transformBooleanInput(catalog, schema, table, currentColumns, termFactory, input)
      // The input's resolved type must be known before the substring can be turned into a matching
      // constant.
      ty <- ctx.transformTerm(givenTerm)
      constant: DBConstant = transformBooleanSubstring(
        termFactory, dbTypeFactory, substring, ty)
    } yield {
      // Both sides are upper-cased, so "xABy" contains "ab".
      val expression = if (ignoreCase) {
        termFactory.getDBContains(ImmutableList.of(
          termFactory.getDBUpper(givenTerm),
          termFactory.getDBUpper(constant))
        )
      } else {
        termFactory.getDBContains(ImmutableList.of(
          givenTerm,
          constant)
        )
      }
      // When mustHold is false the test is wrapped in NOT, so the example above yields false.
      if (mustHold /**must satisfy the condition*/) {
        expression
      } else {
        termFactory.getDBNot(expression)
      }
    }

  }

}
