/*
 * Wraps a raw expression string, unparsed, as a zero-argument native boolean function symbol and
 * returns it in an already completed Future. Catalog, schema, table and current columns are not
 * used.
 */
package biz.evlatra.suite.backend.view.conversion

import it.unibz.inf.ontop.model.term.{ImmutableExpression, ImmutableTerm, TermFactory}

import scala.concurrent.{ ExecutionContext, Future }

case class CustomCondition(expression: String) extends BooleanConditionConverter {

  override def transform(catalog: String, schema: ImmutableTerm, table: String, currentColumns: Seq[OntopicAddedColumn])
                        (implicit executor: ExecutionContext, ctx: ConversionContext): Future[ImmutableExpression] = {

    val termFactory: TermFactory = ctx.getCoreSingletons.getTermFactory

    val dbBooleanType: it.unibz.inf.ontop.model.`type`.DBTermType =
      termFactory.getTypeFactory.getDBTypeFactory.getDBBooleanType

    // The database boolean type becomes the symbol's result type.
    val symbol = new NativeBooleanFunctionSymbol(expression, dbBooleanType)

    Future.successful(
      termFactory.getImmutableExpression(symbol)
    )
  }

}
