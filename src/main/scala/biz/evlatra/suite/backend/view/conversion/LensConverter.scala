/*
 * Converts a lens or view specification into the output lens definition, asynchronously.
 * convertView picks one of three paths by variant. The basic and join paths first resolve a JDBC
 * driver name and build a ColumnTransformer, which then rewrites the filter and every added
 * column. The SQL path only quotes the name. Each path reads the quotation string from the schema
 * JSON and re-quotes names and relation identifiers with it, so every result depends on the
 * implicit schema, connection info and execution context passed down the calls.
 */
package biz.evlatra.suite.backend.view.conversion

import java.sql.DriverManager

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo
import biz.evlatra.suite.backend.view.conversion.LensConverter._
import biz.evlatra.suite.backend.view.conversion.QuotationHelper._
import biz.evlatra.suite.backend.view.ontopic._

import scala.concurrent.{ExecutionContext, Future}

class LensConverter(connection: ConnectionProvider) {
  /**
   * Each spec kind has a view-definition variant and a lens variant with the same fields, and both
   * go to the same converter. Any other subtype yields a failed Future with
   * UnsupportedOperationException instead of throwing.
   */
  def convertView(lens: OntopicViewSpec)(implicit info: JDBCConnectionInfo, schema: String, options: Option[java.util.Properties], context: ExecutionContext): Future[LensDef] = {
    // Rebinds the spec as an implicit so that the private converters, which take the lens
    // implicitly, receive it.
    implicit val viewSpec: OntopicViewSpec = lens
    lens match {
      case v: BasicOntopicViewDefinition =>
        convertBasic(v.name, v.baseRelation, v.filter, v.columns, v.uniqueConstraints, v.otherFunctionalDependencies, v.foreignKeys, v.nonNullConstraints, v.iriSafeConstraints)
      case l: OntopicBasicLens =>
        convertBasic(l.name, l.baseRelation, l.filter, l.columns, l.uniqueConstraints, l.otherFunctionalDependencies, l.foreignKeys, l.nonNullConstraints, l.iriSafeConstraints)
      case v: JoinOntopicViewDefinition =>
        convertJoin(v.name, v.join, v.filter, v.columns, v.uniqueConstraints, v.otherFunctionalDependencies, v.foreignKeys, v.nonNullConstraints, v.iriSafeConstraints)
      case l: OntopicJoinLens =>
        convertJoin(l.name, l.join, l.filter, l.columns, l.uniqueConstraints, l.otherFunctionalDependencies, l.foreignKeys, l.nonNullConstraints, l.iriSafeConstraints)
      case v: SQLOntopicViewDefinition =>
        convertSql(v.name, v.query, v.uniqueConstraints, v.otherFunctionalDependencies, v.foreignKeys, v.nonNullConstraints, v.iriSafeConstraints)
      case l: OntopicSQLLens =>
        convertSql(l.name, l.query, l.uniqueConstraints, l.otherFunctionalDependencies, l.foreignKeys, l.nonNullConstraints, l.iriSafeConstraints)
      case _ =>
        Future.failed(new UnsupportedOperationException("Unrecognized lens"))
    }
  }

  /**
   * Produces the ColumnTransformer for the basic and join paths. An explicit jdbc.driver from the
   * connection info is used when present. Otherwise the driver registered for jdbc.url is looked
   * up inside a Future, so a driver that cannot be found surfaces as a failed Future. After that,
   * the quotation string is parsed and handed to the transformer.
   */
  private def resolveDriverName(implicit info: JDBCConnectionInfo, schema: String, lens: OntopicViewSpec, options: Option[java.util.Properties], context: ExecutionContext) = {
    (info.`jdbc.driver`.map(Future.successful).getOrElse {
      Future {
        DriverManager.getDriver(info.`jdbc.url`).getClass.getCanonicalName
      }
    }).flatMap { driverName =>
      for {
        quote <- parseQuotationString(schema)
      } yield new ColumnTransformer(driverName, quote, lens, info, schema, connection, options)(context)
    }
  }

  private def convertBasic(
    name: QN,
    baseRelation: R2RMLRelationName,
    filter: Option[Condition],
    columns: IncLensColumns,
    uniqueConstraints: Option[UniqueConstraints],
    otherFunctionalDependencies: Option[FunctionalDependencies],
    foreignKeys: Option[ForeignKeys],
    nonNullConstraints: Option[NonNullConstraints],
    iriSafeConstraints: Option[IRISafeConstraints]
  )(implicit info: JDBCConnectionInfo, schema: String, lens: OntopicViewSpec, options: Option[java.util.Properties], context: ExecutionContext) = {

    // This Future is created once and shared by the filter and every added column, so the driver
    // lookup and transformer construction are not repeated per column.
    val ct = resolveDriverName

    // A present filter is serialized by the transformer with the added columns passed along. An
    // absent filter stays None without waiting on the transformer.
    val lensFilterF: Future[Option[String]] = filter match {
      case Some(cond) =>
        applyAddedEquality(cond, columns.added, ct).map(Some.apply)
      case None =>
        Future.successful(None)
    }

    // With no added or hidden columns, the output carries an empty column set and no column is
    // transformed.
    if (columns.added.isEmpty && columns.hidden.isEmpty) {
      lensFilterF flatMap { lensFilter =>
        parseQuotationString(schema) map { quote =>
          BasicLens(
            quoteAll(name, quote),
            quoteAll(baseRelation, quote),
            lensFilter,
            OntopIncLensColumns(Seq.empty, Seq.empty),
            uniqueConstraints,
            otherFunctionalDependencies,
            foreignKeys,
            nonNullConstraints,
            iriSafeConstraints
          )
        }
      }
    } else {
      for {
        lensFilter <- lensFilterF
        quote <- parseQuotationString(schema)
        // Creates one Future per added column. Future.sequence keeps their order, and a single
        // failure fails the whole conversion. Hidden columns are copied through unchanged.
        addedColumns = columns.added.map(applyAddedColumn(_, columns.added, ct, quote))
        outAddedColumn <- Future.sequence(addedColumns)
      } yield {
        BasicLens(
          quoteAll(name, quote),
          quoteAll(baseRelation, quote),
          lensFilter,
          OntopIncLensColumns(outAddedColumn, columns.hidden),
          uniqueConstraints,
          otherFunctionalDependencies,
          foreignKeys,
          nonNullConstraints,
          iriSafeConstraints
        )
      }
    }
  }

  private def convertJoin(
    name: QN,
    join: JoinTransformation,
    filter: Option[Condition],
    columns: IncLensColumns,
    uniqueConstraints: Option[UniqueConstraints],
    otherFunctionalDependencies: Option[FunctionalDependencies],
    foreignKeys: Option[ForeignKeys],
    nonNullConstraints: Option[NonNullConstraints],
    iriSafeConstraints: Option[IRISafeConstraints]
  )(implicit info: JDBCConnectionInfo, schema: String, lens: OntopicViewSpec, options: Option[java.util.Properties], context: ExecutionContext) = {

    val ct = resolveDriverName

    for {
      // The transformer merges the join's on-equalities and the optional filter into a single
      // filter string.
      lensFilter <- applyFilters(join.onEquality, filter, columns.added, ct)
      quote <- parseQuotationString(schema)
      addedColumns = Future.sequence(columns.added.map(applyAddedColumn(_, columns.added, ct, quote)))
      outAddedColumn <- addedColumns
    } yield {
      // Each joined relation name is re-quoted, while column prefixes pass through as given.
      JoinLens(
        quoteAll(name, quote),
        OntopJoinTransformer(
          join.relations.map(quoteAll(_, quote)),
          join.columnPrefixes
        ),
        lensFilter,
        OntopIncLensColumns(outAddedColumn, columns.hidden),
        uniqueConstraints,
        otherFunctionalDependencies,
        foreignKeys,
        nonNullConstraints,
        iriSafeConstraints
      )
    }
  }

}

object LensConverter {
  /**
   * SQL lenses need no driver or transformer. Only the name is re-quoted, and the query text is
   * kept verbatim.
   */
  private def convertSql(
    name: QN,
    query: String,
    uniqueConstraints: Option[UniqueConstraints],
    otherFunctionalDependencies: Option[FunctionalDependencies],
    foreignKeys: Option[ForeignKeys],
    nonNullConstraints: Option[NonNullConstraints],
    iriSafeConstraints: Option[IRISafeConstraints]
  )(implicit schema: String, context: ExecutionContext) = {
    parseQuotationString(schema) map { quote =>
      SQLLens(
        quoteAll(name, quote),
        query,
        uniqueConstraints,
        otherFunctionalDependencies,
        foreignKeys,
        nonNullConstraints,
        iriSafeConstraints
      )
    }
  }

  private def applyFilters(conditions: Seq[Equality], filter: Option[Condition], added: Seq[OntopicAddedColumn], ct: Future[ColumnTransformer])(implicit context: ExecutionContext): Future[Option[String]] = {
    for {
      c <- ct
      lensFilter <- c.buildEqualityFilter(conditions, filter, added)
    } yield lensFilter
  }

  /**
   * Pairs the re-quoted column name with the expression the transformer derives for it, given the
   * full list of added columns.
   */
  private def applyAddedColumn(column: OntopicAddedColumn, added: Seq[OntopicAddedColumn], ct: Future[ColumnTransformer], quote: String)(implicit context: ExecutionContext) = {
    ct.flatMap(_.transformColumn(column, added)).map { tc =>
      OntopAddedColumn(
        replaceQuotes(column.name, quote),
        tc
      )
    }
  }

  /**
   * Waits for the transformer and lets it serialize the condition. A failed transformer Future
   * fails this one too.
   */
  private def applyAddedEquality(condition: Condition, added: Seq[OntopicAddedColumn], ct: Future[ColumnTransformer])(implicit context: ExecutionContext) = {
    ct.flatMap(_.serializeFilter(condition, added))
  }
}
