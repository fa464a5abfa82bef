/*
 * Builds SQL text for an added column or a filter. One serializer and one query context are
 * created per instance from the same schema, view spec and connection settings. Every method
 * builds Ontop terms with the context's term factory and passes the final term to that serializer,
 * returning a future.
 */
package biz.evlatra.suite.backend.view.conversion

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}

import it.unibz.inf.ontop.model.term.{ImmutableFunctionalTerm, ImmutableTerm}

import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo
import biz.evlatra.suite.backend.view.ontopic._
import biz.evlatra.suite.backend.db.connection.ConnectionProvider

final class ColumnTransformer private[conversion] (
  serializerConfig: String,
  schemaName: String,
  viewSpec: OntopicViewSpec,
  info: JDBCConnectionInfo,
  delimiter: String,
  connectionProvider: ConnectionProvider,
  ontopSchemaHash: Option[java.util.Properties])(executionContext: ExecutionContext)
{

  private val translator = new SqlConstantSerializer(serializerConfig, info, ontopSchemaHash)

  private val queryContext = new TemporaryLensContext(
    translator,
    schemaName,
    viewSpec,
    info,
    delimiter,
    connectionProvider,
    ontopSchemaHash)(executionContext)

  private val termFactory =
    queryContext.getCoreSingletons.getTermFactory

  def transformColumn(
    column: OntopicAddedColumn,
    columns: Seq[OntopicAddedColumn],
  )(implicit context: ExecutionContext): Future[String] = {
    val inputColumn =
      column.inputColumn.map(QuotationHelper.replaceQuotes(_, schemaName))
    // A plain input column with no transformations needs no term building, so its quote-adjusted
    // name is returned directly.
    if (inputColumn.isDefined && column.transformations.isEmpty) {
      return Future.successful(inputColumn.get)
    }

    val inputColumnTerm =
      if (inputColumn.isDefined)
        Some(termFactory.getVariable(inputColumn.get))
      else
        None

    // With no SecondaryTransformer steps, the first SqlExpressionStep's stored SQL is returned as
    // written. If there is no such step, head throws NoSuchElementException.
    val secondaryTransformers =
      column.transformations.filter(_.isInstanceOf[SecondaryTransformer])
    if (secondaryTransformers.isEmpty) {
      val serializedExpression = column.transformations
        .filter(_.isInstanceOf[SqlExpressionStep])
        .head
        .asInstanceOf[SQLExpression]
        .expression
      Future.successful(serializedExpression)
    } else {
      // Each transformer works on the term produced by the previous one,
      // starting from the input column (null when there is none)
      secondaryTransformers.foldLeft(
        Future.successful[ImmutableTerm](inputColumnTerm.orNull)
      )({ (future, step) =>
        // flatMap sequences the steps, so for steps A then B, B receives the term A produced. The
        // final term is cast to a functional term before serialization.
        future.flatMap(term =>
          step.asInstanceOf[SecondaryTransformer].transform(
            schemaName,
            term,
            QuotationHelper.replaceQuotes(column.name, schemaName),
            columns)(
            context,
            queryContext))
      }).map(
        (term) => translator.serializeTerm(term.asInstanceOf[ImmutableFunctionalTerm]))(context)
    }
  }

  def serializeFilter(
    transformer: Transformer,
    columns: Seq[OntopicAddedColumn],
  ): Future[String] =
    transformer.transformFilter(
      schemaName,
      columns,
      executionContext,
      queryContext).map(
        (term) =>
          translator.serializeTerm(term.asInstanceOf[ImmutableFunctionalTerm]))(executionContext)

  /**
   * For equalities (a,b) and (c,d) plus filter F, the list becomes [a = b, c = d, F] and their
   * conjunction is serialized. An absent Optional from getConjunction yields None.
   */
  def buildEqualityFilter(
    equalities: Seq[Equality],
    filter: Option[Transformer],
    columns: Seq[OntopicAddedColumn],
  ): Future[Option[String]] = {
    val filterFuture =
      filter.map(_.transformFilter(
        schemaName,
        columns,
        executionContext,
        queryContext))
    val equalityFilters = equalities.map((eq) =>
      termFactory.getStrictEquality(
        termFactory.getVariable(eq.first),
        termFactory.getVariable(eq.second)))
    // A filter term is appended after the equalities once its future completes. Without a filter,
    // the equalities are wrapped in an already completed future.
    val listFuture = filterFuture
      .map(_.map(equalityFilters :+ _)(executionContext))
      .getOrElse(Future.successful(equalityFilters))
    listFuture.map(
      (expressions) => termFactory.getConjunction(expressions.asJava.stream()))(executionContext).map(
      (optional) => if (optional.isPresent) Some(optional.get) else None)(executionContext).map(
      (expression) => expression.map(translator.serializeTerm))(executionContext)
  }
}
