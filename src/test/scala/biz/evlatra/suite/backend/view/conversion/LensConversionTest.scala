/*
 * Tests the conversion route that turns the suite's lens JSON (basic, join and SQL lenses) into
 * definitions Ontop can load, and also covers storing a lens and the error replies. Small helpers
 * build the request JSON as strings: q quotes identifiers, basic puts added columns and an
 * optional filter over PUBLIC.PERSON with a unique constraint on ID, and definitions pairs each
 * lens with a hash entry. convert forces the data source registration before posting. The tests
 * read the reply's relations with circe, and loadWithOntop feeds the reply back to Ontop's lens
 * reader over the registered metadata.
 */
package biz.evlatra.suite.backend.view.conversion

import java.io.StringReader
import java.util.Properties

import biz.evlatra.suite.backend.TestSupport._
import biz.evlatra.suite.backend.db.connection.ConnectionPool
import biz.evlatra.suite.backend.http.fetch.{CredentialFetcher, CustomPropertiesFetcher, DbMetadataFetcher}
import biz.evlatra.suite.backend.http.provider.{ConvertedLensCache, ConvertedLensProvider, ExpandedLensProvider}
import io.circe.Json
import io.circe.parser.parse
import it.unibz.inf.ontop.dbschema.{LensMetadataProvider, SerializedMetadataProvider}
import it.unibz.inf.ontop.injection.OntopStandaloneSQLConfiguration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global

class LensConversionTest {

  /**
   * AGE is text, so the cast and string conditions on it work on a VARCHAR column. IF NOT EXISTS
   * keeps the statements from failing when the tables already exist.
   */
  private lazy val url = h2("lenses",
    "CREATE TABLE IF NOT EXISTS CITY(ID INT PRIMARY KEY, NAME VARCHAR(50))",
    "CREATE TABLE IF NOT EXISTS PERSON(ID INT PRIMARY KEY, FIRST_NAME VARCHAR(50), LAST_NAME VARCHAR(50), AGE VARCHAR(10), CITY_ID INT)")
  private lazy val extract = registerDataSource("lenses", url)

  /**
   * q("ID") gives \"ID\", a backslash before each quote, which inside a JSON string is the quoted
   * identifier "ID".
   */
  private def q(s: String) = "\\\"" + s + "\\\""
  /**
   * Every lens sits in schema LENSES, which is also where loadWithOntop looks it up.
   */
  private def name(lens: String) = s"""["${q("LENSES")}", "${q(lens)}"]"""
  private def column(c: String) = s"""{"type": "Column", "value": "${q(c)}"}"""
  private def constant(v: String) = s"""{"type": "Constant", "value": "$v"}"""
  private val input = """{"type": "InputArgument"}"""
  /**
   * A null inputColumn leaves the key out. This is used by transformations such as Concat or
   * SQLExpression that name their own columns.
   */
  private def added(c: String, inputColumn: String, steps: String*) =
    s"""{"name": "${q(c)}", ${Option(inputColumn).map(i => s""""inputColumn": "${q(i)}", """).getOrElse("")}"transformations": [${steps.mkString(",")}]}"""
  /**
   * A null filter leaves the key out. Each basic lens hides nothing and declares one non-primary
   * unique constraint, uc, on ID, which is the constraint counted after loading.
   */
  private def basic(lens: String, filter: String, columns: String*) =
    s"""{"type": "OntopicBasicLens", "name": ${name(lens)}, "baseRelation": ["${q("PUBLIC")}", "${q("PERSON")}"],
       |${Option(filter).map(f => s""""filter": $f,""").getOrElse("")} "columns": {"added": [${columns.mkString(",")}], "hidden": []},
       |"uniqueConstraints": [{"name": "uc", "determinants": ["${q("ID")}"], "isPrimaryKey": false}], "nonNullConstraints": []}""".stripMargin
  /**
   * Each lens name doubles as its hash. A relation with no hash entry makes the conversion answer
   * 500.
   */
  private def definitions(lenses: (String, String)*) =
    s"""{"relations": [${lenses.map(_._2).mkString(",")}], "hashes": [${lenses.map(l => s"""{"name": ${name(l._1)}, "hash": "${l._1}"}""").mkString(",")}]}"""

  /**
   * Goes through the HTTP route, so registration must be forced first, and the body is sent as
   * JSON.
   */
  private def convert(body: String) = {
    extract
    request("POST", "/internal-process-api/lenses/conversion/lenses", body, Map("Content-Type" -> "application/json"))
  }

  /**
   * Yields the reply's relations, which the tests expect in the order sent; .get throws when the
   * body is not such JSON.
   */
  private def relations(body: String): Seq[Json] = parse(body).toOption.get.hcursor.downField("relations").as[Seq[Json]].toOption.get

  /**
   * Maps each added column's quoted name, for example \"UPPER_NAME\", to its converted SQL
   * expression.
   */
  private def expressions(lens: Json): Map[String, String] =
    lens.hcursor.downField("columns").downField("added").as[Seq[Json]].toOption.get
      .map(c => c.hcursor.get[String]("name").toOption.get -> c.hcursor.get[String]("expression").toOption.get).toMap

  private def filter(lens: Json) = lens.hcursor.get[String]("filterExpression").toOption.get

  // Ontop's lens reader loads the lenses over the data source's metadata
  private def loadWithOntop(json: String, lens: String) = {
    val properties = new Properties()
    properties.setProperty("jdbc.url", url)
    properties.setProperty("jdbc.driver", "org.h2.Driver")
    // The empty native mapping is there only so the configuration builds and yields an injector;
    // the properties point it at the test's H2 database.
    val injector = OntopStandaloneSQLConfiguration.defaultBuilder().nativeOntopMappingReader(new StringReader(""))
      .properties(properties).build().getInjector
    // The registered extract is the serialized database metadata, and the lens provider below
    // resolves base relations such as PERSON against it.
    val metadata = injector.getInstance(classOf[SerializedMetadataProvider.Factory]).getMetadataProvider(new StringReader(extract))
    val lenses = injector.getInstance(classOf[LensMetadataProvider.Factory]).getMetadataProvider(metadata, new StringReader(json))
    // Relation IDs are built from quoted parts, so "LENSES" and the lens name must match the case
    // used in name.
    val relation = lenses.getRelation(lenses.getQuotedIDFactory.createRelationID("\"LENSES\"", "\"" + lens + "\""))
    // Run before constraints are read, so the relation carries those the lens declares, such as
    // uc.
    lenses.insertIntegrityConstraints(relation, lenses)
    relation
  }

  @Test
  def storesLensDefinition(): Unit = {
    extract
    val spec = basic("STORED", null, added("SURNAME", "LAST_NAME"))
    val stored = call("PUT", s"""{"lens": $spec, "hashes": []}""") { ctx =>
      // Stores the raw PUT body under the id stored; mkString turns the optional body into its
      // text, which is empty when absent.
      new ConvertedLensCache().store("lenses", "stored", ctx.getBodyAsString().mkString)
      ctx.response().end()
    }
    assertEquals(200, stored.status)
    // A separate provider with its own cache must find the lens stored above and keep its quoted
    // two-part name.
    val provider = new ConvertedLensProvider(new CredentialFetcher(() => vertx), new ConvertedLensCache,
      new DbMetadataFetcher(() => vertx), new ConnectionPool, new CustomPropertiesFetcher(() => vertx))
    val lens = await(provider.fetchLens("lenses", "stored"))
    assertEquals(Seq("\"LENSES\"", "\"STORED\""), lens.name)

    val missing = call("GET") { ctx =>
      new ExpandedLensProvider(new DbMetadataFetcher(() => vertx), new CredentialFetcher(() => vertx), provider,
        new ConnectionPool, new CustomPropertiesFetcher(() => vertx)).getExpandedLens(ctx.response(), "never-stored", "lenses")
    }
    // A lens that was never stored answers 404, with part-of-regular-workflow set to true and a
    // message naming the lens.
    assertEquals(404, missing.status)
    assertEquals("true", missing.headers("part-of-regular-workflow"))
    assertTrue(missing.body.startsWith("Missing definition for the lens never-stored"))
  }

  @Test
  def convertsLenses(): Unit = {
    val join = s"""{"type": "OntopicJoinLens", "name": ${name("JOINED")},
       |"join": {"relations": [["${q("PUBLIC")}", "${q("PERSON")}"], ["${q("PUBLIC")}", "${q("CITY")}"]], "columnPrefixes": ["P_", "C_"],
       |  "onEquality": [{"first": "${q("P_CITY_ID")}", "second": "${q("C_ID")}"}]},
       |"columns": {"added": [], "hidden": []}}""".stripMargin
    val sql = s"""{"type": "OntopicSQLLens", "name": ${name("QUERIED")}, "query": "SELECT ID FROM PERSON"}"""
    // PEOPLE filters on CITY_ID 1 and adds three columns. JOINED joins PERSON and CITY with the
    // prefixes P_ and C_. QUERIED is a plain SQL lens.
    val reply = convert(definitions(
      "PEOPLE" -> basic("PEOPLE", s"""{"type": "ValuesCondition", "input": ${column("CITY_ID")}, "values": ["1"], "mustHold": true}""",
        added("FULL_NAME", null, s"""{"type": "Concat", "arguments": [${column("FIRST_NAME")}, ${constant(" ")}, ${column("LAST_NAME")}]}"""),
        added("UPPER_NAME", "LAST_NAME", s"""{"type": "Uppercase", "arguments": [$input]}"""),
        added("AGE_NUMBER", "AGE", s"""{"type": "Cast", "argument": $input, "targetType": "LARGE_INTEGER"}""")),
      "JOINED" -> join, "QUERIED" -> sql))
    assertEquals(200, reply.status, reply.body)
    // The destructuring throws a MatchError unless exactly three relations come back.
    val Seq(people, joined, queried) = relations(reply.body)
    assertEquals(Some("BasicLens"), people.hcursor.get[String]("type").toOption)
    // A ValuesCondition with one value that must hold becomes a plain equality.
    assertEquals("\"CITY_ID\" = 1", filter(people))
    // Concat casts each column to CHARACTER VARYING(1000000) but leaves the constant ' ' as it is;
    // Uppercase becomes UPPER, and the LARGE_INTEGER cast becomes BIGINT.
    assertEquals(Map(
      "\"FULL_NAME\"" -> "(CAST(\"FIRST_NAME\" AS CHARACTER VARYING(1000000)) || ' ' || CAST(\"LAST_NAME\" AS CHARACTER VARYING(1000000)))",
      "\"UPPER_NAME\"" -> "UPPER(\"LAST_NAME\")",
      "\"AGE_NUMBER\"" -> "CAST(\"AGE\" AS BIGINT)"), expressions(people))
    // The onEquality pair becomes the join lens's filter expression, written with the prefixed
    // names.
    assertEquals("\"P_CITY_ID\" = \"C_ID\"", filter(joined))
    assertEquals(Some("SELECT ID FROM PERSON"), queried.hcursor.get[String]("query").toOption)
    val loaded = loadWithOntop(reply.body, "PEOPLE")
    assertTrue(loaded.getAttributes.asScala.exists(_.getID.getName == "FULL_NAME"))
    assertEquals(1, loaded.getUniqueConstraints.size)
    // C_NAME can exist only if the C_ prefix was applied to CITY.NAME.
    assertTrue(loadWithOntop(reply.body, "JOINED").getAttributes.asScala.exists(_.getID.getName == "C_NAME"))
  }

  @Test
  def convertsTransformations(): Unit = {
    // Each added column exercises one transformation; AGE_PLUS names AGE itself inside its SQL
    // expression.
    val reply = convert(definitions("TRANSFORMED" -> basic("TRANSFORMED", null,
      added("LOWER_NAME", "LAST_NAME", s"""{"type": "Lowercase", "arguments": [$input]}"""),
      added("REPLACED", "LAST_NAME", s"""{"type": "Replace", "arguments": [$input, ${constant("a")}, ${constant("b")}]}"""),
      added("NULLIFIED", "AGE", s"""{"type": "Nullify", "arguments": [$input, {"type": "ConstantArray", "values": ["0", "-1"]}]}"""),
      added("ADULT", "AGE", s"""{"type": "IfThenElse", "if": {"type": "StartsWithCondition", "input": $input, "substring": ${constant("1")},
        |"mustHold": false, "ignoreCase": false}, "then": {"type": "Constant", "value": "yes", "dataType": "STRING"}, "else": {"type": "NullValue"}}""".stripMargin),
      added("GEO_TEXT", "LAST_NAME", s"""{"type": "GeoToWellKnownText", "arguments": [$input]}"""),
      added("AGE_PLUS", null, """{"type": "SQLExpression", "expression": "AGE + 1"}"""))))
    assertEquals(200, reply.status, reply.body)
    // Replace casts its input to CHARACTER VARYING first. Nullify nests one NULLIF per listed
    // value, in order, so '0' is innermost. A StartsWithCondition with mustHold false is negated
    // inside the CASE. The SQLExpression is copied verbatim.
    assertEquals(Map(
      "\"LOWER_NAME\"" -> "LOWER(\"LAST_NAME\")",
      "\"REPLACED\"" -> "REPLACE(CAST(\"LAST_NAME\" AS CHARACTER VARYING(1000000)),'a','b')",
      "\"NULLIFIED\"" -> "NULLIF(NULLIF(\"AGE\",'0'),'-1')",
      "\"ADULT\"" -> "CASE WHEN (NOT SUBSTRING(\"AGE\",1,CHAR_LENGTH('1')) = '1') THEN 'yes' ELSE NULL END",
      "\"GEO_TEXT\"" -> "ST_ASTEXT(\"LAST_NAME\")",
      "\"AGE_PLUS\"" -> "AGE + 1"), expressions(relations(reply.body).head))
  }

  @Test
  def convertsConditions(): Unit = {
    // Every substring condition tests LAST_NAME against the constant x, differing only in kind,
    // mustHold and ignoreCase.
    def condition(kind: String, mustHold: Boolean, ignoreCase: Boolean) =
      s"""{"type": "$kind", "input": ${column("LAST_NAME")}, "substring": ${constant("x")}, "mustHold": $mustHold, "ignoreCase": $ignoreCase}"""
    val conditions = Seq(condition("ContainsCondition", true, true), condition("StartsWithCondition", true, false),
      condition("EndsWithCondition", false, false),
      s"""{"type": "IsNullCondition", "input": ${column("AGE")}, "mustHold": false}""",
      s"""{"type": "ValuesCondition", "input": ${column("FIRST_NAME")}, "values": ["a", "b"], "mustHold": false}""",
      """{"type": "CustomCondition", "expression": "ID > 2"}""")
    // The six conditions are converted in order, joined with AND and wrapped in one pair of
    // parentheses.
    val reply = convert(definitions("FILTERED" -> basic("FILTERED",
      s"""{"type": "CompositeCondition", "conditions": [${conditions.mkString(",")}], "isConjunction": true}""")))
    assertEquals(200, reply.status, reply.body)
    // ignoreCase wraps both sides in UPPER and uses POSITION. mustHold false negates the
    // starts/ends tests, turns IS NULL into IS NOT NULL and turns the values list into a
    // conjunction of inequalities. The custom condition is copied verbatim.
    assertEquals("((POSITION(UPPER('x'),UPPER(\"LAST_NAME\")) > 0) AND SUBSTRING(\"LAST_NAME\",1,CHAR_LENGTH('x')) = 'x' AND " +
      "(NOT RIGHT(\"LAST_NAME\",CHAR_LENGTH('x')) = 'x') AND \"AGE\" IS NOT NULL AND (\"FIRST_NAME\" <> 'a' AND \"FIRST_NAME\" <> 'b') AND ID > 2)",
      filter(relations(reply.body).head))
  }

  @Test
  def answersErrors(): Unit = {
    // A well-formed lens with no hash entry gives 500, while an unknown lens type fails decoding
    // and gives 400.
    val missingHash = convert(s"""{"relations": [${basic("UNHASHED", null)}], "hashes": []}""")
    assertEquals(500, missingHash.status)
    assertTrue(missingHash.body.startsWith("Hash missing for"), missingHash.body)
    val invalid = convert("""{"relations": [{"type": "Unknown"}], "hashes": []}""")
    assertEquals(400, invalid.status)
    assertTrue(invalid.body.startsWith("Invalid lens definitions"), invalid.body)
  }
}
