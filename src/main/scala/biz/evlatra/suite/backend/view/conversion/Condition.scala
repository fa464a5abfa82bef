package biz.evlatra.suite.backend.view.conversion

import it.unibz.inf.ontop.model.term.{ImmutableExpression, ImmutableTerm}

import scala.concurrent.{ExecutionContext, Future}

/**
 * A boolean condition of a lens, built as an Ontop expression. Parameters as in SecondaryTransformer.
 */
trait Condition {
  def transform(name: String, term: ImmutableTerm, alias: String, columns: Seq[OntopicAddedColumn])
               (implicit context: ExecutionContext, conversionContext: ConversionContext): Future[ImmutableExpression]

  // A filter has no input term: its conditions name their columns.
  def transformFilter(name: String, columns: Seq[OntopicAddedColumn], context: ExecutionContext, conversionContext: ConversionContext): Future[ImmutableExpression] =
    transform(name, null, "filter", columns)(context, conversionContext)
}
