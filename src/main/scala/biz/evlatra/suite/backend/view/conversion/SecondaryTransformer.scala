package biz.evlatra.suite.backend.view.conversion

import biz.evlatra.suite.backend.view.ontopic.CastType
import it.unibz.inf.ontop.model.`type`.{DBTermType, DBTypeFactory}
import it.unibz.inf.ontop.model.term.{ImmutableTerm, TermFactory}

import scala.concurrent.{ExecutionContext, Future}

/**
 * A step that builds a new term from the term of the previous step (the input column's term at
 * first). name is the quotation string of the database, alias the name of the column being built and
 * columns the columns the lens adds, which a step may refer to by name.
 */
trait SecondaryTransformer {
  def transform(name: String, term: ImmutableTerm, alias: String, columns: Seq[OntopicAddedColumn])
               (implicit context: ExecutionContext, conversionContext: ConversionContext): Future[ImmutableTerm]

  def transformInputArgument(name: String, term: ImmutableTerm, alias: String, columns: Seq[OntopicAddedColumn])
                            (implicit context: ExecutionContext, conversionContext: ConversionContext): Future[ImmutableTerm] =
    Option(term).map(Future.successful).getOrElse(Future.failed(new IllegalArgumentException(s"Missing input column for $alias")))

  // A column added by the lens is built in place from its own steps; any other column is a
  // column of the parent relation.
  def transformColumn(name: String, alias: String, columns: Seq[OntopicAddedColumn], termFactory: TermFactory, column: String)
                     (implicit context: ExecutionContext, conversionContext: ConversionContext): Future[ImmutableTerm] =
    columns.find(_.name == column) match {
      case Some(added) =>
        transformSecondaryColumn(name, null, alias, columns.filterNot(_ == added), termFactory, added.inputColumn,
          added.transformations.collect { case t: ColumnTransformation => t })
      case None =>
        Future.successful(termFactory.getVariable(QuotationHelper.replaceQuotes(column, name)))
    }

  // Without an input column the steps start from the current term.
  def transformSecondaryColumn(name: String, term: ImmutableTerm, alias: String, columns: Seq[OntopicAddedColumn], termFactory: TermFactory,
                               inputColumn: Option[String], transformations: Seq[ColumnTransformation])
                              (implicit context: ExecutionContext, conversionContext: ConversionContext): Future[ImmutableTerm] =
    transformations.collect { case t: SecondaryTransformer => t }.foldLeft(
      inputColumn.map(transformColumn(name, alias, columns, termFactory, _)).getOrElse(Future.successful(term))
    )((future, step) => future.flatMap(step.transform(name, _, alias, columns)))

  def transformCastTypeToOntopType(castType: String, dbTypeFactory: DBTypeFactory): DBTermType = castType match {
    case CastType.STRING => dbTypeFactory.getDBStringType
    case CastType.HEXBINARY => dbTypeFactory.getDBHexBinaryType
    case CastType.LARGE_INTEGER => dbTypeFactory.getDBLargeIntegerType
    case CastType.DECIMAL => dbTypeFactory.getDBDecimalType
    case CastType.DOUBLE => dbTypeFactory.getDBDoubleType
    case CastType.BOOLEAN => dbTypeFactory.getDBBooleanType
    case CastType.DATE => dbTypeFactory.getDBDateType
    case CastType.TIME => dbTypeFactory.getDBTimeType
    case CastType.DATETIMESTAMP => dbTypeFactory.getDBDateTimestampType
    case CastType.GEOMETRY => dbTypeFactory.getDBGeometryType
    case CastType.GEOGRAPHY => dbTypeFactory.getDBGeographyType
    case _ => throw new IllegalArgumentException(s"Unknown cast type $castType")
  }
}
