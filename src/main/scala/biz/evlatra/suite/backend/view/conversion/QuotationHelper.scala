/*
 * Reads the identifier quotation string from schema metadata JSON and re-quotes double-quoted
 * identifiers with it.
 */
package biz.evlatra.suite.backend.view.conversion

import org.json4s.jackson.JsonMethods._

import scala.concurrent.{ExecutionContext, Future}

object QuotationHelper {
  def quoteAll(seq: Seq[String], quote: String) =
    // With the default double quote, names are returned untouched. With a backtick, for example,
    // "col" becomes `col`.
    if (quote != "\"") seq.map(replaceQuotes(_, quote)) else seq

  // Swaps a leading and a trailing double quote for the given quotation string
  def replaceQuotes(text: String, quote: String) =
    text.replaceAll("^\"|\"$", quote)

  def parseQuotationString(schemaString: String)(implicit context: ExecutionContext): Future[String] = {
    Future {
      val json = parse(schemaString)
      val map = json.values.asInstanceOf[Map[String, AnyRef]]
      // A missing key or a value of the wrong type fails the returned Future. Only a null value
      // falls back to a double quote.
      val metadata = map("metadata").asInstanceOf[Map[String, AnyRef]]
      val quote = metadata("quotationString").asInstanceOf[String]
      if (quote != null) quote else "\""
    }
  }
}
