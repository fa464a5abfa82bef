/*
 * Turns a single input-argument column into its Well-Known Text form with the database's as-text
 * function.
 */
package biz.evlatra.suite.backend.view.conversion

import it.unibz.inf.ontop.model.term.{ImmutableTerm, TermFactory}

import scala.concurrent.{ ExecutionContext, Future }

case class GeoToWellKnownText(arguments: Seq[ConditionInput]) extends ColumnTransformation with SecondaryTransformer {

  override def transform(catalog: String, schema: ImmutableTerm, table: String, currentColumns: Seq[OntopicAddedColumn])
                        (implicit executor: ExecutionContext, ctx: ConversionContext): Future[ImmutableTerm] = {
    val termFactory: TermFactory = ctx.getCoreSingletons.getTermFactory
    // Only a one-element sequence holding InputArgument is accepted. Any other shape throws
    // directly from transform rather than returning a failed Future.
    arguments match {
      case Seq(InputArgument) =>
        for {
          givenTerm <- transformInputArgument(catalog, schema, table, currentColumns)
        } yield {
          // The converted input term is the only argument passed to getDBAsText.
          termFactory.getDBAsText(givenTerm)
        }
      case Seq(_) =>
        throw new IllegalArgumentException("Missing input argument for uppercase")
      case _ =>
        throw new IllegalArgumentException("Too many arguments for Geo to Well-Known Text")
    }
  }

}
