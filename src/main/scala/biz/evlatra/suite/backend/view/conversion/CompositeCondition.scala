/*
 * Combines the boolean expressions built by several transformers into one conjunction or
 * disjunction. Every sub-transformer gets the same table, term, alias and columns, and the results
 * are joined only after all of their futures complete.
 */
package biz.evlatra.suite.backend.view.conversion

import com.google.common.collect.ImmutableList
import it.unibz.inf.ontop.model.term._

import scala.concurrent.{ExecutionContext, Future}

case class CompositeCondition(conditions: Seq[Transformer], isConjunction: Boolean) extends BooleanConditionConverter {// Just combines previous conditions
    override def transform(tableName: String, term: ImmutableTerm, alias: String, columns: Seq[OntopicAddedColumn])(implicit executionContext: ExecutionContext, conversionContext: ConversionContext): Future[ImmutableExpression] =  {
      val termFactory = conversionContext.getCoreSingletons.getTermFactory
      // Future.sequence keeps the input order and fails the whole result if any one
      // sub-transformer fails.
      Future.sequence(conditions.map(condition => condition.transform(tableName, term, alias, columns))).map(conditions =>
        if (isConjunction)
          termFactory.getConjunction(ImmutableList.copyOf(conditions.toArray))
        else
          termFactory.getDisjunction(ImmutableList.copyOf(conditions.toArray))
      )
    }
  }
