/*
 * Turns an input column into NULL wherever it equals any of a list of constants. The first
 * argument must be the input marker and the second a constant array. The input term is resolved,
 * and its database type is looked up through the conversion context. Each string then becomes a
 * constant of that type, and the term is nested in NULLIF calls.
 */
package biz.evlatra.suite.backend.view.conversion

import it.unibz.inf.ontop.model.term.{DBConstant, ImmutableTerm}

import scala.concurrent.Future
import scala.concurrent.ExecutionContext

case class Nullify(arguments: Seq[ConditionInput]) extends ColumnTransformation with SecondaryTransformer {
  def transform(name: String, term: ImmutableTerm, alias: String, sources: Seq[OntopicAddedColumn])(implicit context: ExecutionContext, conversionContext: ConversionContext) = {
    implicit val termFactory = conversionContext.getCoreSingletons.getTermFactory

    // Wraps the term in one NULLIF per constant, innermost first
    def wrapWithNullIf(seq: Seq[DBConstant], term: ImmutableTerm): ImmutableTerm = seq match {
      case Nil => term
      // For values a and b this builds NULLIF(NULLIF(term, a), b).
      case constant :: tail =>
        wrapWithNullIf(
          tail,
          termFactory.getImmutableFunctionalTerm(
            termFactory.getDBFunctionSymbolFactory.getDBNullIf,
            term,
            constant
          )
        )
    }

    if (arguments.length != 2)
      throw new IllegalArgumentException("2 arguments needed for nullify")

    arguments.head match {
      case InputArgument => transformInputArgument(name, term, alias, sources).flatMap(inputTerm =>
        conversionContext.transformTerm(inputTerm).map(dbType => {
          arguments(1) match {
            case array: ConstantArray => wrapWithNullIf(array.values.map(s => termFactory.getDBConstant(s, dbType)), inputTerm)
            case _ => throw new IllegalArgumentException("Missing input argument for nullify")
          }
        })
      )
      case _ => throw new IllegalArgumentException("Missing input argument for nullify")
    }
  }
}
