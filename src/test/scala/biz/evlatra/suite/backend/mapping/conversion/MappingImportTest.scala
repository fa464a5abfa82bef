/*
 * Each test builds a mapping in R2RML Turtle or in the native text format and sends it through the
 * handler with a Content-Type. It parses the JSON reply with circe, dropping entry ids so that
 * results compare as sets, and checks the entries, lenses, templates, prefixes, classes and
 * properties. Error tests check only the status code and the start of the message.
 */
package biz.evlatra.suite.backend.mapping.conversion

import biz.evlatra.suite.backend.TestSupport
import biz.evlatra.suite.backend.TestSupport.Reply
import biz.evlatra.suite.backend.db.connection.ConnectionPool
import biz.evlatra.suite.backend.http.fetch.{CredentialFetcher, CustomPropertiesFetcher, DbMetadataFetcher}
import biz.evlatra.suite.backend.http.provider.MappingRequestHandler
import io.circe.{Json, parser}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.ExecutionContext

/**
 * POST /process-api/mapping/convert-external/:dsId/:lensSchema, past the licence check: the verticle's handler
 * (Content-Type required, then MappingRequestHandler.handle) over an H2 data source served by the store stand-in.
 */
class MappingImportTest {

  import MappingImportTest._

  /**
   * A None content type sends no header at all, so the missing-header branch is reached without
   * calling the handler.
   */
  private def importMapping(contentType: Option[String], mapping: String): Reply =
    TestSupport.call("POST", mapping, contentType.map("Content-Type" -> _).toMap) { context =>
      val response = context.response()
      // getHeader yields an Option: when it is present, the handler gets the response, data
      // source, content type, the lens schema "lenses" and the body (empty if there is none); when
      // it is absent, the reply is 400.
      context.request().getHeader("Content-Type")
        .map(handler.handle(response, dsId, _, "lenses", context.getBodyAsString().mkString)(ExecutionContext.global))
        .getOrElse(response.setStatusCode(400).end("Content-Type header is required"))
    }

  private def converted(contentType: String, mapping: String): Json = {
    val reply = importMapping(Some(contentType), mapping)
    assertEquals(200, reply.status, reply.body)
    // A reply that is not JSON throws the parse failure, which fails the test with the parser's
    // message.
    parser.parse(reply.body).fold(throw _, identity)
  }

  private def entries(result: Json): Set[Json] =
    // Removing each entry's id lets two conversions be compared as sets, whatever ids they
    // produced; a missing field makes .get throw.
    result.hcursor.downField("mapping").downField("entries").focus.get.asArray.get.map(_.mapObject(_.remove("id"))).toSet

  private def lenses(result: Json): Set[Json] = result.hcursor.downField("lenses").downField("relations").focus.get.asArray.get.toSet

  private def str(json: Json, path: String*): String =
    // Walks the cursor down each key in turn, e.g. str(e, "class_", "value") reads e.class_.value;
    // a missing field or a non-string value throws the decoding failure.
    path.foldLeft(json.hcursor: io.circe.ACursor)(_.downField(_)).as[String].fold(throw _, identity)

  @Test
  def r2rmlMappingBecomesEntriesTemplatesAndLenses(): Unit = {
    val result = converted("text/turtle", r2rml)
    val all = entries(result)
    val classes = all.filter(str(_, "type") == "ClassEntry")
    // Only the Person triples map gives a constant class, so exactly that one IRI is expected.
    assertEquals(Set("http://example.org/voc#Person"), classes.filter(str(_, "class_", "type") == "IriOrBNodeConstant").map(str(_, "class_", "value")))
    // WHERE KIND = 'a' OR KIND = 'b' under a constant class: a dictionary over the unfiltered PERSON lens
    val staff = classes.find(str(_, "class_", "type") == "IriOrBNodeDictionary").get
    // Column names come back as quoted identifiers, so KIND is compared with its quotes.
    assertEquals("\"KIND\"", str(staff, "class_", "column"))
    assertEquals(Json.obj("a" -> Json.arr(Json.fromString(staffIri)), "b" -> Json.arr(Json.fromString(staffIri))), staff.hcursor.downField("class_").downField("dictionary").focus.get)
    val name = all.find(e => str(e, "type") == "PredicateObjectEntry" && str(e, "predicate", "value").endsWith("#name")).get
    assertEquals("LiteralColumn", str(name, "object", "type"))
    assertEquals("http://www.w3.org/2001/XMLSchema#string", str(name, "object", "datatype"))
    assertEquals("IriOrBNodeTemplate", str(name, "subject", "type"))
    assertEquals("http://example.org/person/{ID}", str(name, "subject", "template"))
    assertTrue(result.hcursor.downField("mapping").downField("templates").focus.get.asArray.get.exists(str(_, "template") == "http://example.org/person/{ID}"))

    // Grouping by type shows that the four triples maps need only basic and join lenses: no SQL
    // lens comes out of this mapping.
    val byType = lenses(result).groupBy(str(_, "type"))
    assertEquals(Set("OntopicBasicLens", "OntopicJoinLens"), byType.keySet)
    val basic = byType("OntopicBasicLens")
    // The plain table map gives a basic lens with no filter whose base relation ends in the quoted
    // PERSON.
    assertTrue(basic.exists(l => l.hcursor.downField("filter").focus.get.isNull && l.hcursor.downField("baseRelation").as[Seq[String]].right.get.last == "\"PERSON\""))
    // The Nick query's WHERE KIND = 'a' has to end up as a ValuesCondition on a filtered basic
    // lens.
    val filtered = basic.find(!_.hcursor.downField("filter").focus.get.isNull).get
    assertEquals("ValuesCondition", str(filtered.hcursor.downField("filter").downField("conditions").downArray.focus.get, "type"))
    // The Lives query joins two relations on one equality, P.CITY_ID = C.ID, and the join lens
    // keeps exactly that shape.
    val join = byType("OntopicJoinLens").head.hcursor.downField("join")
    assertEquals(2, join.downField("relations").focus.get.asArray.get.size)
    assertEquals(1, join.downField("onEquality").focus.get.asArray.get.size)
    // Every entry's source is one of the lenses, under the lens schema
    val lensNames = lenses(result).map(_.hcursor.downField("name").as[Seq[String]].right.get)
    all.foreach(e => assertTrue(lensNames.contains(e.hcursor.downField("source").downField("relationName").as[Seq[String]].right.get)))
    // The first part of every lens name is the quoted lens schema, "lenses", that importMapping
    // passes to the handler.
    assertTrue(lensNames.forall(_.head == "\"lenses\""))

    // The mapping's empty prefix, bound to the voc# namespace, is reported as the base prefix.
    assertEquals("http://example.org/voc#", str(result, "prefixes", "base"))
    // Staff counts as a class even though it only appears as a dictionary value.
    assertEquals(Set("http://example.org/voc#Person", staffIri), result.hcursor.downField("classes").as[Set[String]].right.get)
    assertEquals(Set("http://example.org/voc#name", "http://example.org/voc#city", "http://example.org/voc#nick"),
      result.hcursor.downField("properties").as[Set[String]].right.get)
  }

  @Test
  def nativeMappingGivesTheSameShape(): Unit = {
    // Both inputs describe the same four mappings, so with ids removed their entries, lenses and
    // classes must be equal.
    val fromR2rml = converted("text/turtle", r2rml)
    val fromNative = converted("text/plain", obda)
    assertEquals(entries(fromR2rml), entries(fromNative))
    assertEquals(lenses(fromR2rml), lenses(fromNative))
    assertEquals(fromR2rml.hcursor.downField("classes").focus, fromNative.hcursor.downField("classes").focus)
    assertEquals("http://example.org/voc#", str(fromNative, "prefixes", "base"))
  }

  @Test
  def sourceQueryThatCannotBeTakenApartBecomesAnSqlLens(): Unit = {
    // The aggregate in this query cannot be split into relations and conditions, so the whole
    // query is kept as an SQL lens.
    val result = converted("text/turtle", prefixes +
      """<#N> rr:logicalTable [ rr:sqlQuery "SELECT CITY_ID, COUNT(*) AS N FROM PERSON GROUP BY CITY_ID" ] ;
        |  rr:subjectMap [ rr:template "http://example.org/city/{CITY_ID}" ] ;
        |  rr:predicateObjectMap [ rr:predicate :people ; rr:objectMap [ rr:column "N" ] ] .""".stripMargin)
    val lens = lenses(result).head
    assertEquals("OntopicSQLLens", str(lens, "type"))
    assertEquals("SELECT CITY_ID, COUNT(*) AS N FROM PERSON GROUP BY CITY_ID", str(lens, "query"))
    // The single entry's source has to be that SQL lens, matched by name.
    assertEquals(lens.hcursor.downField("name").focus, entries(result).head.hcursor.downField("source").downField("relationName").focus)
  }

  @Test
  def constantSubjectUnderAFilterBecomesADictionary(): Unit = {
    // A constant subject over WHERE KIND = 'a' becomes a dictionary from the value a to the
    // constant IRI, on the KIND column.
    val result = converted("text/turtle", prefixes +
      """<#Hq> rr:logicalTable [ rr:sqlQuery "SELECT ID FROM PERSON WHERE KIND = 'a'" ] ;
        |  rr:subjectMap [ rr:constant <http://example.org/hq> ] ;
        |  rr:predicateObjectMap [ rr:predicate :employs ; rr:objectMap [ rr:template "http://example.org/person/{ID}" ] ] .""".stripMargin)
    val subject = entries(result).head.hcursor.downField("subject")
    assertEquals("\"KIND\"", subject.get[String]("column").fold(throw _, identity))
    assertEquals(Json.obj("a" -> Json.arr(Json.fromString("http://example.org/hq"))), subject.downField("dictionary").focus.get)
  }

  @Test
  def nonConstantPropertyIs501(): Unit = {
    // The predicate comes from a template over KIND rather than from a constant, so the handler
    // answers 501.
    val reply = importMapping(Some("text/turtle"), prefixes +
      """<#P> rr:logicalTable [ rr:tableName "PERSON" ] ;
        |  rr:subjectMap [ rr:template "http://example.org/person/{ID}" ] ;
        |  rr:predicateObjectMap [ rr:predicateMap [ rr:template "http://example.org/voc#{KIND}" ] ; rr:objectMap [ rr:column "NAME" ] ] .""".stripMargin)
    assertEquals(501, reply.status)
    assertTrue(reply.body.startsWith("Mapping entries with a non-constant property are currently not supported"), reply.body)
  }

  @Test
  def classGivenByATemplateIs501NamingTheClass(): Unit = {
    // rdf:type with a template object means the class differs per row, which is also refused with
    // 501.
    val reply = importMapping(Some("text/turtle"), prefixes +
      """<#P> rr:logicalTable [ rr:tableName "PERSON" ] ;
        |  rr:subjectMap [ rr:template "http://example.org/person/{ID}" ] ;
        |  rr:predicateObjectMap [ rr:predicate rdf:type ; rr:objectMap [ rr:template "http://example.org/voc#{KIND}" ] ] .""".stripMargin)
    assertEquals(501, reply.status)
    assertTrue(reply.body.startsWith("Mapping entries with a non-constant class are currently not supported"), reply.body)
  }

  @Test
  def invalidSourceQueryIs400(): Unit = {
    // In the native format, keys and values are separated by tabs; NOPE is not a column of PERSON,
    // so the source fails to check and the 400 body names it.
    val reply = importMapping(Some("text/plain"),
      """[PrefixDeclaration]
        |:	http://example.org/voc#
        |
        |[MappingDeclaration] @collection [[
        |mappingId	bad
        |target		<http://example.org/person/{NOPE}> a :Person .
        |source		SELECT NOPE FROM PERSON
        |]]""".stripMargin)
    assertEquals(400, reply.status)
    assertTrue(reply.body.contains("NOPE"), reply.body)
  }

  @Test
  def missingContentTypeIs400(): Unit = {
    // Without the header, the handler is never called and the body is the fixed message.
    val reply = importMapping(None, r2rml)
    assertEquals(400, reply.status)
    assertEquals("Content-Type header is required", reply.body)
  }
}

/**
 * Shared fixtures: one H2 data source, one handler built once, and the same mapping written in
 * both input formats.
 */
object MappingImportTest {

  private val staffIri = "http://example.org/voc#Staff"

  /**
   * Creates the CITY and PERSON tables, linked by a foreign key and left empty, then registers
   * them under the name that is also returned as the id.
   */
  private lazy val dsId: String = {
    val url = TestSupport.h2("mapping_import",
      "CREATE TABLE CITY (ID INT PRIMARY KEY, LABEL VARCHAR(50))",
      "CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(50), KIND VARCHAR(10), CITY_ID INT REFERENCES CITY(ID))")
    TestSupport.registerDataSource("mapping-import", url)
    "mapping-import"
  }

  // Wired as HttpVerticle wires it
  private lazy val handler = new MappingRequestHandler(new DbMetadataFetcher(() => TestSupport.vertx),
    new CredentialFetcher(() => TestSupport.vertx), new ConnectionPool, new CustomPropertiesFetcher(() => TestSupport.vertx))

  /**
   * The empty prefix is bound to the voc# namespace, which the tests expect back as the base
   * prefix.
   */
  private val prefixes =
    """@prefix rr: <http://www.w3.org/ns/r2rml#> .
      |@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .
      |@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .
      |@prefix : <http://example.org/voc#> .
      |""".stripMargin

  /**
   * Four triples maps: a plain table with a class, a two-table join, an OR filter under a class,
   * and a single-value filter.
   */
  private val r2rml = prefixes +
    """<#Person> rr:logicalTable [ rr:tableName "PERSON" ] ;
      |  rr:subjectMap [ rr:template "http://example.org/person/{ID}" ; rr:class :Person ] ;
      |  rr:predicateObjectMap [ rr:predicate :name ; rr:objectMap [ rr:column "NAME" ; rr:datatype xsd:string ] ] .
      |<#Lives> rr:logicalTable [ rr:sqlQuery "SELECT P.ID, C.LABEL FROM PERSON P JOIN CITY C ON P.CITY_ID = C.ID" ] ;
      |  rr:subjectMap [ rr:template "http://example.org/person/{ID}" ] ;
      |  rr:predicateObjectMap [ rr:predicate :city ; rr:objectMap [ rr:column "LABEL" ] ] .
      |<#Staff> rr:logicalTable [ rr:sqlQuery "SELECT ID FROM PERSON WHERE KIND = 'a' OR KIND = 'b'" ] ;
      |  rr:subjectMap [ rr:template "http://example.org/person/{ID}" ; rr:class :Staff ] .
      |<#Nick> rr:logicalTable [ rr:sqlQuery "SELECT ID, NAME FROM PERSON WHERE KIND = 'a'" ] ;
      |  rr:subjectMap [ rr:template "http://example.org/person/{ID}" ] ;
      |  rr:predicateObjectMap [ rr:predicate :nick ; rr:objectMap [ rr:column "NAME" ] ] .""".stripMargin

  /**
   * The same four mappings in the native syntax, with columns in braces and tab-separated keys;
   * the Person map selects all columns from PERSON.
   */
  private val obda =
    """[PrefixDeclaration]
      |:	http://example.org/voc#
      |xsd:	http://www.w3.org/2001/XMLSchema#
      |
      |[MappingDeclaration] @collection [[
      |mappingId	person
      |target		<http://example.org/person/{ID}> a :Person ; :name {NAME}^^xsd:string .
      |source		SELECT * FROM PERSON
      |
      |mappingId	lives
      |target		<http://example.org/person/{ID}> :city {LABEL} .
      |source		SELECT P.ID, C.LABEL FROM PERSON P JOIN CITY C ON P.CITY_ID = C.ID
      |
      |mappingId	staff
      |target		<http://example.org/person/{ID}> a :Staff .
      |source		SELECT ID FROM PERSON WHERE KIND = 'a' OR KIND = 'b'
      |
      |mappingId	nick
      |target		<http://example.org/person/{ID}> :nick {NAME} .
      |source		SELECT ID, NAME FROM PERSON WHERE KIND = 'a'
      |]]""".stripMargin
}
