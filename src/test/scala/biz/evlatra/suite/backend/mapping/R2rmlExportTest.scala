/*
 * Exercises the internal R2RML export routes against one H2 data source holding a PERSON table.
 * The companion object builds the mapping JSON sent to those routes: one class entry, one
 * literal-column entry and one dictionary entry, all over the lens LENSES.PERSON. It then parses
 * the Turtle reply with Jena and queries it through SPARQL ASK or SELECT. Each test posts body(),
 * or a variant with a changed source or changed hashes. The test then checks either the exported
 * triples maps or the error status and message.
 */
package biz.evlatra.suite.backend.mapping

import java.io.StringReader

import biz.evlatra.suite.backend.TestSupport._
import org.apache.jena.query.QueryExecutionFactory
import org.apache.jena.rdf.model.{Model, ModelFactory}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

object R2rmlExportTest {
  /**
   * Lazy, so the H2 table is created and registered once, on first use, and shared by every test;
   * the registered name doubles as the data-source id in the URLs.
   */
  lazy val dsId: String = {
    registerDataSource("r2rmljobs", h2("r2rmljobs",
      "CREATE TABLE PERSON(ID INT PRIMARY KEY, NAME VARCHAR(50), KIND VARCHAR(10))",
      "INSERT INTO PERSON VALUES (1, 'Ada', 'a'), (2, 'Bob', 'b')"))
    "r2rmljobs"
  }

  /**
   * Wraps in backslash-escaped quotes so that, inside a JSON string, q("PERSON") decodes to
   * "PERSON", a quoted SQL identifier.
   */
  def q(s: String): String = "\\\"" + s + "\\\""
  /**
   * A JSON array of two quoted identifiers, ["\"LENSES\"", "\"PERSON\""], naming the lens schema
   * and table.
   */
  val relation = s"""["${q("LENSES")}", "${q("PERSON")}"]"""
  val iri = """"termType": "iri""""
  def constant(value: String) = s"""{"type": "IriOrBNodeConstant", "value": "$value", $iri}"""

  // the suite's mapping over the lens LENSES.PERSON: a class, a column literal and a dictionary object
  def body(source: String = s"""{"type": "RelationSource", "relationName": $relation}""",
           hashes: String = s"""[{"name": $relation, "hash": "person-hash"}]"""): String = {
    val subject = s"""{"type": "IriOrBNodeTemplate", "template": "ex:person/{id}", "bindings": {"id": "ID"}, $iri}"""
    def entry(kind: String, id: String, rest: String) =
      // Every entry shares the same source and subject; kind and rest are the only parts that
      // differ between the three entries.
      s"""{"type": "$kind", "id": "$id", "source": $source, "subject": $subject, $rest, "isIncludedInDefaultGraph": true, "graphs": []}"""
    val entries = Seq(
      entry("ClassEntry", "c1", s""""class_": ${constant("http://example.org/Person")}"""),
      entry("PredicateObjectEntry", "p1", s""""predicate": ${constant("http://example.org/name")}, "object": {"type": "LiteralColumn",
         |"column": "${q("NAME")}", "datatype": "http://www.w3.org/2001/XMLSchema#string", "termType": "literal"}""".stripMargin),
      entry("PredicateObjectEntry", "p2", s""""predicate": ${constant("http://example.org/kind")}, "object": {"type": "IriOrBNodeDictionary",
         |"column": "${q("KIND")}", "dictionary": {"a": ["http://example.org/KindÄ"]}, $iri}""".stripMargin))
    // The lens maps the quoted PUBLIC.PERSON base table with no added or hidden columns; the
    // hashes list must name this same relation, otherwise the export fails with 500.
    val lens = s"""{"type": "OntopicBasicLens", "name": $relation, "baseRelation": ["${q("PUBLIC")}", "${q("PERSON")}"],
                  |"columns": {"added": [], "hidden": []}}""".stripMargin
    s"""{"mapping": {"entries": [${entries.mkString(",")}], "prefixes": {"ex": "http://example.org/"}},
       |"lenses": {"relations": [$lens], "hashes": $hashes}}""".stripMargin
  }

  def post(path: String, body: String): Reply = request("POST", path, body, Map("Content-Type" -> "application/json"))

  /**
   * Parses the reply as Turtle with no base IRI.
   */
  def model(turtle: String): Model = ModelFactory.createDefaultModel.read(new StringReader(turtle), null, "TTL")

  def ask(model: Model, pattern: String): Boolean =
    QueryExecutionFactory.create(s"PREFIX rr: <http://www.w3.org/ns/r2rml#> PREFIX ex: <http://example.org/> ASK { $pattern }", model).execAsk()

  /**
   * The ResultSet is drained by repeating it until hasNext is false, and the results are collected
   * into a Set, so two maps with the same SQL count once.
   */
  def sqlQueries(model: Model): Set[String] = {
    val rows = QueryExecutionFactory.create("PREFIX rr: <http://www.w3.org/ns/r2rml#> SELECT ?q { ?t rr:logicalTable/rr:sqlQuery ?q }", model).execSelect()
    Iterator.continually(rows).takeWhile(_.hasNext).map(_.next().getLiteral("q").getString).toSet
  }
}

class R2rmlExportTest {
  import R2rmlExportTest._

  @Test def r2rmlOverLenses(): Unit = {
    val reply = post(s"/internal-process-api/mapping/r2rml/$dsId", body())
    assertEquals(200, reply.status, reply.body)
    val m = model(reply.body)
    // Quoted identifiers, because the R2RML tableName must name the lens exactly as the database
    // spells it.
    val table = "\"LENSES\".\"PERSON\""
    assertTrue(ask(m, s"""?t rr:logicalTable [ rr:tableName '$table' ] ; rr:subjectMap [ rr:template "http://example.org/person/{ID}" ; rr:class ex:Person ]"""), reply.body)
    assertTrue(ask(m, s"""?t rr:logicalTable [ rr:tableName '$table' ] ; rr:predicateObjectMap [ rr:predicateMap/rr:constant ex:name ;
        rr:objectMap [ rr:column '"NAME"' ; rr:datatype <http://www.w3.org/2001/XMLSchema#string> ] ]"""), reply.body)
    // the dictionary entry: a filtered view on the lens, the value serialized for the VARCHAR column
    assertTrue(ask(m, s"""?t rr:logicalTable [ rr:sqlQuery 'SELECT * FROM $table WHERE "KIND" = \\'a\\'' ] ;
        rr:predicateObjectMap [ rr:predicateMap/rr:constant ex:kind ; rr:objectMap/rr:constant ex:KindÄ ]"""), reply.body)
  }

  @Test def lensFreeR2rml(): Unit = {
    val reply = post(s"/internal-process-api/mapping/lens-free-r2rml/$dsId", body())
    assertEquals(200, reply.status, reply.body)
    val m = model(reply.body)
    // In the lens-free output no triples map may refer to a table by name; each logical table must
    // instead be an SQL query over PERSON.
    assertFalse(ask(m, "?t rr:logicalTable/rr:tableName ?n"), reply.body)
    assertTrue(ask(m, """?t rr:subjectMap [ rr:template "http://example.org/person/{ID}" ; rr:class ex:Person ]"""), reply.body)
    val queries = sqlQueries(m)
    // Two distinct queries are expected, one of them carrying the dictionary's KIND = 'a'
    // condition.
    assertEquals(2, queries.size, queries.toString)
    assertTrue(queries.forall(_.contains("PERSON")), queries.toString)
    assertTrue(queries.exists(q => q.contains("KIND") && q.contains("'a'")), queries.toString)
  }

  @Test def bodyThatDoesNotDecodeIs400(): Unit = {
    // The unknown entry type "Nope" makes JSON decoding fail, and the route answers 400 with the
    // decoder's failure text.
    val reply = post(s"/internal-process-api/mapping/r2rml/$dsId", """{"mapping": {"entries": [{"type": "Nope"}]}}""")
    assertEquals(400, reply.status, reply.body)
    assertTrue(reply.body.startsWith("DecodingFailure"), reply.body)
  }

  @Test def relationWithNoLensHashIs500(): Unit = {
    // An empty hashes array leaves the lens relation without a hash, which the route reports as
    // 500.
    val reply = post(s"/internal-process-api/mapping/r2rml/$dsId", body(hashes = "[]"))
    assertEquals(500, reply.status, reply.body)
    assertTrue(reply.body.startsWith("No hash found for relation"), reply.body)
  }

  @Test def lensFreeWithASourceFilterIs500(): Unit = {
    // The filter condition compares the quoted ID column; the lens-free route refuses any source
    // filter with 500.
    val source = s"""{"type": "RelationSource", "relationName": $relation, "filterCondition": "${q("ID")} > 1"}"""
    val reply = post(s"/internal-process-api/mapping/lens-free-r2rml/$dsId", body(source = source))
    assertEquals(500, reply.status, reply.body)
    assertTrue(reply.body.contains("not supported yet"), reply.body)
  }
}
