/*
 * Column transformation that resolves its single input argument to a term and wraps that term in a
 * DB upper-case function.
 */
package biz.evlatra.suite.backend.view.conversion

import scala.concurrent.{ExecutionContext, Future}

import it.unibz.inf.ontop.model.term._

case class Uppercase(arguments: Seq[ConditionInput]) extends ColumnTransformation with SecondaryTransformer {
  def transform(prefix: String, term: ImmutableTerm, suffix: String, parameters: Seq[OntopicAddedColumn])
               (implicit context: ExecutionContext, conversionContext: ConversionContext): Future[ImmutableFunctionalTerm] = {
    val termFactory = conversionContext.coreSingletons.getTermFactory
    // Exactly one argument is accepted. An empty or longer list throws here, before any Future is
    // created.
    if (arguments.length != 1) {
      throw new IllegalArgumentException("Too many arguments for uppercase")
    }
    // Only InputArgument is handled. Any other input throws at once instead of failing the
    // returned Future.
    arguments.head match {
      case InputArgument =>
        for {
          t <- transformInputArgument(prefix, term, suffix, parameters)
        } yield termFactory.getDBUpper(t)
      case _ =>
        throw new IllegalArgumentException("Missing input argument for uppercase")
    }
  }
}
