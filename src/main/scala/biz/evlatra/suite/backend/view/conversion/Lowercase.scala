/*
 * Lowercases a column. The single input argument is resolved through transformInputArgument
 * against the given sources. Once that future completes, the resulting term is wrapped in the
 * database LOWER function from the Ontop term factory.
 */
package biz.evlatra.suite.backend.view.conversion

import it.unibz.inf.ontop.model.term.{ImmutableFunctionalTerm, ImmutableTerm}

import scala.concurrent.{ExecutionContext, Future}

case class Lowercase(arguments: Seq[ConditionInput])
    extends ColumnTransformation
    with SecondaryTransformer {
  def transform(
      name: String,
      term: ImmutableTerm,
      alias: String,
      sources: Seq[OntopicAddedColumn]
  )(implicit
      context: ExecutionContext,
      conversionContext: ConversionContext
  ): Future[ImmutableFunctionalTerm] = {
    implicit val termFactory = conversionContext.getCoreSingletons.getTermFactory

    // Exactly one argument is required, so both zero and several arguments are rejected before any
    // work starts.
    if (arguments.length != 1)
      throw new IllegalArgumentException("Too many arguments for lowercase")

    arguments.head match {
      case InputArgument =>
        transformInputArgument(name, term, alias, sources)(context, conversionContext)
          .map(termFactory.getDBLower(_))
      case _ =>
        throw new IllegalArgumentException("Missing input argument for lowercase")
    }
  }
}
