/*
 * Checks the lens-serving handlers end to end against a three-row H2 PERSON table registered as
 * data source "lensjobs". The companion object lazily creates the table, registers it and stores
 * two lens definitions. It then wires one ConvertedLensProvider and one ConnectionPool into the
 * expansion, result and datatype providers. Each test first forces extract, so the definitions
 * exist before any provider reads them, then runs a handler through call and checks the status and
 * the decoded body. Because these are lazy vals on an object, the setup runs at most once for all
 * tests.
 */
package biz.evlatra.suite.backend.view

import biz.evlatra.suite.backend.TestSupport._
import biz.evlatra.suite.backend.db.connection.ConnectionPool
import biz.evlatra.suite.backend.http.ApiPaths
import biz.evlatra.suite.backend.http.fetch.{CredentialFetcher, CustomPropertiesFetcher, DbMetadataFetcher}
import biz.evlatra.suite.backend.http.provider._
import biz.evlatra.suite.backend.mapping.translation.ontopic2r2rml.FilterCondition
import biz.evlatra.suite.backend.view.expansion.{Column, ExpandedLens}
import biz.evlatra.suite.backend.view.results.ResultRetrieverImpl
import io.circe.generic.auto._
import io.circe.parser.decode
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.ExecutionContext.Implicits.global

object LensJobsTest {
  /**
   * Ages 30, 40 and 50 let the adults filter keep rows 2 and 3, and the young query keep rows 1
   * and 2.
   */
  lazy val url: String = h2("lensjobs",
    "CREATE TABLE PERSON(ID INT PRIMARY KEY, NAME VARCHAR(50), AGE INT)",
    "INSERT INTO PERSON VALUES (1, 'Ada', 30), (2, 'Bob', 40), (3, 'Cy', 50)")
  // a basic lens keeping the people of 40 or 50, adding UPPER_NAME and hiding NAME and AGE, stored as the PUT stores it
  lazy val extract: String = {
    // Registration happens before the lens definitions are stored. Its result is the metadata
    // extract this val finally yields, which is later handed to ResultRetrieverImpl.
    val extract = registerDataSource("lensjobs", url)
    val column = """{"type": "Column", "value": "\"AGE\""}"""
    // The definition is stored through a fresh cache, while lenses reads through its own instance,
    // so the tests rely on stored definitions being visible across cache instances. The s
    // interpolator turns each \\" into \", so the JSON holds quoted identifiers such as
    // \"LENSJOBS\".
    new ConvertedLensCache().store("lensjobs", "adults",
      s"""{"hashes": [], "lens": {"type": "OntopicBasicLens", "name": ["\\"LENSJOBS\\"", "\\"ADULTS\\""],
         |"baseRelation": ["\\"PUBLIC\\"", "\\"PERSON\\""],
         |"filter": {"type": "ValuesCondition", "input": $column, "values": ["40", "50"], "mustHold": true},
         |"columns": {"added": [{"name": "\\"UPPER_NAME\\"", "inputColumn": "\\"NAME\\"",
         |  "transformations": [{"type": "Uppercase", "arguments": [{"type": "InputArgument"}]}]}],
         |  "hidden": ["\\"NAME\\"", "\\"AGE\\""]}}}""".stripMargin)
    // an SQL lens that reads AGE without selecting it
    new ConvertedLensCache().store("lensjobs", "young", """{"hashes": [], "lens": {"type": "OntopicSQLLens",
      |"name": ["\"LENSJOBS\"", "\"YOUNG\""], "query": "SELECT ID, NAME FROM PERSON WHERE AGE < 45"}}""".stripMargin)
    // Yielding the extract last means that forcing extract always stores both lenses as well.
    extract
  }

  // wired as HttpVerticle wires them
  lazy val pool = new ConnectionPool
  /**
   * This single lens provider is shared by the three providers below, along with one pool, so all
   * of them read the same stored lenses.
   */
  lazy val lenses = new ConvertedLensProvider(new CredentialFetcher(() => vertx), new ConvertedLensCache,
    new DbMetadataFetcher(() => vertx), pool, new CustomPropertiesFetcher(() => vertx))
  lazy val expansion = new ExpandedLensProvider(new DbMetadataFetcher(() => vertx), new CredentialFetcher(() => vertx),
    lenses, pool, new CustomPropertiesFetcher(() => vertx))
  lazy val results = new LensResultProvider(new CredentialFetcher(() => vertx), new DbMetadataFetcher(() => vertx),
    lenses, pool, new CustomPropertiesFetcher(() => vertx))
  lazy val datatypes = new LensConversionHandler(new CredentialFetcher(() => vertx), new DbMetadataFetcher(() => vertx),
    lenses, pool, new CustomPropertiesFetcher(() => vertx))

  /**
   * Shape of the results reply: one map per row, from quoted column name to the value as text.
   */
  case class Rows(results: Seq[Map[String, String]])
}

class LensJobsTest {
  import LensJobsTest._

  @Test def expansionListsTheLensColumns(): Unit = {
    extract
    val reply = call("GET")(ctx => expansion.getExpandedLens(ctx.response(), "adults", "lensjobs"))
    assertEquals(200, reply.status, reply.body)
    // toOption.get throws if the body does not decode, which fails the test without an assertion
    // message.
    val columns = decode[ExpandedLens](reply.body).toOption.get.columns
    // NAME and AGE are hidden, so only ID and the added UPPER_NAME remain.
    assertEquals(Set("\"ID\"", "\"UPPER_NAME\""), columns.map(_.name).toSet)
    // ID keeps its quotes, is INTEGER and is not nullable, being the primary key.
    assertEquals(Some(Column("\"ID\"", Some("INTEGER"), isNullable = false)), columns.find(_.name == "\"ID\""))
  }

  @Test def resultsAreTheLensRows(): Unit = {
    extract
    def rows(lensId: String) = {
      val reply = call("GET")(ctx => results.serveLens(ctx.response(), lensId, "lensjobs"))
      assertEquals(200, reply.status, reply.body)
      // The rows are compared as sets, so their order in the reply does not matter.
      decode[Rows](reply.body).toOption.get.results.toSet
    }
    // adults keeps ages 40 and 50 (Bob, Cy) and uppercases their names. young keeps ages under 45
    // (Ada, Bob), even though it never selects AGE.
    assertEquals(Set(Map("\"ID\"" -> "2", "\"UPPER_NAME\"" -> "BOB"),
      Map("\"ID\"" -> "3", "\"UPPER_NAME\"" -> "CY")), rows("adults"))
    assertEquals(Set(Map("\"ID\"" -> "1", "\"NAME\"" -> "Ada"), Map("\"ID\"" -> "2", "\"NAME\"" -> "Bob")), rows("young"))
    // the route itself takes a plain GET (no body, no Content-Type) as far as the licence check
    assertEquals(402, request("GET", ApiPaths.getInternalProcessLensResultsPath + "/lensjobs/adults").status)
  }

  @Test def lensQueryAppliesFilterConditions(): Unit = {
    extract
    val lens = await(lenses.fetchLens("lensjobs", "adults"))
    val retriever = new ResultRetrieverImpl(await(new CredentialFetcher(() => vertx).fetchCredentials("lensjobs")), extract, pool, None)
    // Runs the SQL text the retriever builds for the lens plus the given filters on a new JDBC
    // connection, and counts the rows returned.
    def count(filters: FilterCondition*) = {
      val connection = java.sql.DriverManager.getConnection(url, "sa", "")
      try {
        val rows = connection.createStatement().executeQuery(await(retriever.retrieve(lens, filters.toSet, shortFormLenses = false)))
        // Advances until next answers false; the size is the number of true answers, that is, the
        // row count.
        Iterator.continually(rows.next()).takeWhile(identity).size
      } finally connection.close()
    }
    // UPPER_NAME CY and ID 3 together match only row 3.
    assertEquals(1, count(FilterCondition("UPPER_NAME", "CY"), FilterCondition("ID", "3")))
    // The quote must stay part of the compared text. No name equals that text, so no row may come
    // back.
    assertEquals(0, count(FilterCondition("UPPER_NAME", "CY' OR 'a'='a")))
  }

  @Test def naturalDatatypeOfAnIntegerColumn(): Unit = {
    extract
    val reply = call("GET")(ctx => datatypes.respondWithConversion(ctx.response(), "lensjobs", "adults", "ID"))
    assertEquals(200, reply.status, reply.body)
    // The ID column of the adults lens maps to the XML Schema integer datatype; here the column is
    // named unquoted.
    assertEquals("""{"datatype":"http://www.w3.org/2001/XMLSchema#integer"}""", reply.body)
  }

  @Test def resultsOfALensNeverStoredAre404(): Unit = {
    extract
    val reply = call("GET")(ctx => results.serveLens(ctx.response(), "never-stored", "lensjobs"))
    assertEquals(404, reply.status)
    assertTrue(reply.body.startsWith("Missing definition for the lens never-stored"), reply.body)
  }

  @Test def naturalDatatypeOfAnUnknownColumnIs500(): Unit = {
    extract
    val reply = call("GET")(ctx => datatypes.respondWithConversion(ctx.response(), "lensjobs", "adults", "NOPE"))
    // An unknown column gives 500, unlike the 404 returned for an unknown lens.
    assertEquals(500, reply.status)
  }
}
