package biz.evlatra.suite.backend.view.conversion

import scala.concurrent.{ExecutionContext, Future}

import com.google.common.collect.ImmutableList

import it.unibz.inf.ontop.model.term._

case class ValuesCondition(
  input: ConditionInput,
  values: Seq[String],
  mustHold: Boolean
) extends BooleanConditionConverter {
  def transform(prefix: String, term: ImmutableTerm, suffix: String, parameters: Seq[OntopicAddedColumn])
               (implicit context: ExecutionContext, conversionContext: ConversionContext): Future[ImmutableExpression] = {
    val termFactory = conversionContext.coreSingletons.getTermFactory

    for {
      t <- transformBooleanInput(prefix, term, suffix, parameters, termFactory, input)
      dbType <- conversionContext.transformTerm(t)
    } yield {
      val expressions =
        // Each value becomes a DB constant of the input's resolved type, compared strictly:
        // equality when mustHold, inequality otherwise.
        if (mustHold) values.map(v => termFactory.getStrictEquality(t, termFactory.getDBConstant(v, dbType)))
        else values.map(v => termFactory.getStrictNEquality(t, termFactory.getDBConstant(v, dbType)))
      // A single value yields its comparison directly, e.g. ["a"] gives t = 'a'; several are
      // joined in one disjunction, or, when the values must not hold, in one conjunction.
      if (expressions.length == 1) expressions.head
      else if (mustHold) termFactory.getDisjunction(ImmutableList.copyOf(expressions.toArray))
      else termFactory.getConjunction(ImmutableList.copyOf(expressions.toArray))
    }
  }
}
