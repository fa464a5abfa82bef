/*
 * Builds a database REPLACE term from three positional arguments: an input, a search text and a
 * replacement text. The input term comes from the inherited input-argument transformation. The
 * search and replacement may each be a literal constant, a column or a secondary column. Every
 * non-constant term is cast to the database string type, and the three Futures are joined into one
 * replace call.
 */
package biz.evlatra.suite.backend.view.conversion

import biz.evlatra.suite.backend.view.ontopic._
import cats.implicits._
import it.unibz.inf.ontop.model.term.ImmutableTerm

import scala.concurrent.{ExecutionContext, Future}

case class Replace(arguments: Seq[ConditionInput]) extends ColumnTransformation with SecondaryTransformer {
  /**
   * Argument errors are thrown directly by this call, not returned as a failed Future.
   */
  def transform(alias: String, term: ImmutableTerm, relation: String, parentTransformations: Seq[OntopicAddedColumn])(implicit context: ExecutionContext, conversionContext: ConversionContext): Future[ImmutableTerm] = {
    val termFactory = conversionContext.getCoreSingletons.getTermFactory
    val dbTypeFactory = conversionContext.getCoreSingletons.getTypeFactory.getDBTypeFactory

    // Checked before indexing, so arguments(1) and arguments(2) below are always in range; two or
    // four arguments throw here.
    if (arguments.length != 3) {
      throw new IllegalArgumentException("3 arguments needed for replace")
    }

    val inputArgument = arguments.head
    inputArgument match {
      case InputArgument =>
        val maybeInputTerm = transformInputArgument(alias, term, relation, parentTransformations).map { inputTerm =>
          // Cast so that REPLACE gets a string operand whatever the type of the source term.
          termFactory.getDBCastFunctionalTerm(dbTypeFactory.getDBStringType, inputTerm)
        }

        val maybeSearchTerm = arguments(1) match {
          // Constants are already built as string constants, so unlike the column cases they get
          // no cast; the second Constant field is ignored.
          case Constant(value, _) =>
            Future.successful(termFactory.getDBStringConstant(value))
          case Column(column) =>
            transformColumn(alias, relation, parentTransformations, termFactory, column).map { searchTerm =>
              termFactory.getDBCastFunctionalTerm(dbTypeFactory.getDBStringType, searchTerm)
            }
          case SecondaryColumn(inputColumn, transformations) =>
            transformSecondaryColumn(alias, term, relation, parentTransformations, termFactory, inputColumn, transformations).map { replaceTerm =>
              termFactory.getDBCastFunctionalTerm(dbTypeFactory.getDBStringType, replaceTerm)

            }
          case _ =>
            throw new IllegalArgumentException("Wrong search input for replace")
        }

        val maybeReplaceTerm = arguments(2) match {
          case Constant(value, _) =>
            Future.successful(termFactory.getDBStringConstant(value))
          case Column(column) =>
            transformColumn(alias, relation, parentTransformations, termFactory, column).map { replaceTerm =>
              termFactory.getDBCastFunctionalTerm(dbTypeFactory.getDBStringType, replaceTerm)
            }
          case SecondaryColumn(inputColumn, transformations) =>
            transformSecondaryColumn(alias, term, relation, parentTransformations, termFactory, inputColumn, transformations).map { replaceTerm =>
              termFactory.getDBCastFunctionalTerm(dbTypeFactory.getDBStringType, replaceTerm)
            }
          case _ =>
            throw new IllegalArgumentException("Wrong replace input for replace")
        }

        // All three Futures were created above and are already running; this only waits for them.
        // With search Constant("-") and replacement Constant(""), the result is
        // REPLACE(cast(input), '-', ''), which strips dashes.
        for {
          b <- maybeSearchTerm
          a <- maybeInputTerm
          c <- maybeReplaceTerm
        } yield termFactory.getDBReplace(a, b, c)

      // The first argument must be InputArgument; a Constant, Column or SecondaryColumn in first
      // position is rejected.
      case _ =>
        throw new IllegalArgumentException("Missing input argument for replace")
    }

  }
}
