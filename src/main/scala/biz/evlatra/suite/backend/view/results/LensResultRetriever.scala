/*
 * Runs the SQL built for a lens and returns its rows as a JSON string. A first retrieval pass
 * yields a query string, and the quotation mark is parsed from the caller's SQL. The query then
 * runs on a connection from the provider. Each row becomes a JSON object keyed by quoted column
 * labels, and the rows are collected under a results array.
 */
package biz.evlatra.suite.backend.view.results

import java.sql.ResultSet

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.utils.IriChecks
import biz.evlatra.suite.backend.view.conversion.{NamedLens, QuotationHelper}
import com.typesafe.scalalogging.Logger
import org.json4s.{Formats, JArray, JObject}
import org.json4s.JsonAST.{JField, JString}
import org.json4s.jackson.Serialization
import org.json4s.NoTypeHints
import org.slf4j.LoggerFactory

import scala.concurrent.{ExecutionContext, Future}

final class LensResultRetriever(connection: ConnectionProvider) {

  private val logger = Logger(LoggerFactory.getLogger("LensResultRetriever"))

  def retrieve(lens: NamedLens, info: JDBCConnectionInfo, sql: String, connectionOption: Option[java.util.Properties])(implicit context: ExecutionContext): Future[String] = {
    val retriever = new ResultRetrieverImpl(info, sql, connection, connectionOption)
    // The string this pass yields is itself executed as the query below; it is called with an
    // empty set and true.
    retriever.retrieve(lens, Set.empty, true).flatMap {
      firstResult =>
        // The quotation comes from the caller's sql, not from the generated query.
        QuotationHelper.parseQuotationString(sql).flatMap {
          parsed =>
            Future {
              logger.debug( s"Executed sql$firstResult");
              IriChecks.using(connection.getConnection(info, connectionOption)) {
                connection =>
                  IriChecks.using(connection.createStatement()) {
                    statement =>
                      IriChecks.using(statement.executeQuery(firstResult)) {
                        resultSet =>
                          processResults(parsed, resultSet)
                      }
                  }
              }
            }.map(result => result)
        }
    }
  }

  /**
   * With quote " and column label name, each row gets the key "name", and every value is read as
   * text via getString.
   */
  private def processResults(quote: String, set: ResultSet) = {
    val metaData = set.getMetaData
    val columnCount = metaData.getColumnCount
    val buffer = scala.collection.mutable.Buffer[JObject]()
    while (set.next()) {
      // Column labels are wrapped in the quotation string on both sides
      buffer.append(JObject((1 to columnCount).map { o =>
        JField(s"$quote%s$quote".format(metaData.getColumnLabel(o)), JString(set.getString(o)))
      }.toList))
    }
    implicit val formats: Formats = Serialization.formats(NoTypeHints)
    Serialization.write(JObject(
      JField("results", JArray(buffer.toList)) :: Nil
    ))
  }
}
