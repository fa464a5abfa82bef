/*
 * Tests both directions of ontology conversion, plus IRI validation. Export posts the JSON
 * ontology to the running process and parses the Turtle reply with Jena. Import calls
 * OntologyConverter directly through TestSupport.call and reads the JSON reply with json4s. The
 * round-trip test feeds the import result back into export and compares the two graphs. The IRI
 * tests call IriChecks.validateIri directly and check the Right or Left it returns.
 */
package biz.evlatra.suite.backend.ontology

import java.io.StringReader

import biz.evlatra.suite.backend.TestSupport
import biz.evlatra.suite.backend.http.provider.OntologyConverter
import biz.evlatra.suite.backend.utils.{IriChecks, InvalidIRIError}
import org.apache.jena.rdf.model.{Model, ModelFactory}
import org.apache.jena.vocabulary.{OWL, RDF, RDFS}
import org.json4s._
import org.json4s.jackson.JsonMethods.parse
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.ExecutionContext.global

object OntologyTest {
  val EX = "http://example.org/"
  val GEO = "http://www.opengis.net/ont/geosparql#"

  /**
   * The description has no language, so it exports as a plain rdfs:comment; ex:note's Unspecified
   * type exports as rdf:Property.
   */
  val ontology: String =
    s"""{"prefixes": {"ex": "$EX", "geo": "$GEO"},
       | "classes": [
       |   {"id": "ex:Person", "subClassOf": ["ex:Agent"], "labels": [{"value": "Person", "language": "en"}],
       |    "descriptions": [{"value": "A human, un être humain"}]}],
       | "properties": [
       |   {"id": "ex:name", "type": "DataProperty", "domains": ["ex:Person"], "ranges": ["geo:wktLiteral"]},
       |   {"id": "ex:knows", "type": "ObjectProperty", "subPropertyOf": ["ex:related"], "inverses": ["ex:knownBy"]},
       |   {"id": "ex:note", "type": "Unspecified"}]}""".stripMargin

  /**
   * Holds exactly the triples that export writes for this shape, including geo:wktLiteral as a
   * datatype, so the graph survives the import-then-export round trip.
   */
  val turtle: String =
    s"""@prefix ex: <$EX> . @prefix geo: <$GEO> .
       |@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> . @prefix owl: <http://www.w3.org/2002/07/owl#> .
       |ex:Person a rdfs:Class ; rdfs:subClassOf ex:Agent ; rdfs:label "Person"@en ; rdfs:comment "A human" .
       |ex:name a owl:DatatypeProperty ; rdfs:domain ex:Person ; rdfs:range geo:wktLiteral .
       |geo:wktLiteral a rdfs:Datatype .
       |ex:knows a owl:ObjectProperty ; rdfs:subPropertyOf ex:related ; owl:inverseOf ex:knownBy .
       |""".stripMargin

  // as HttpVerticle wires it
  val converter = new OntologyConverter

  /**
   * Goes through the running process, under the data-source segment "ds".
   */
  def export(body: String): TestSupport.Reply =
    TestSupport.request("POST", "/internal-process-api/ontology/export-conversion/ds", body,
      Map("Content-Type" -> "application/json"))

  def importFile(body: String, contentType: String): TestSupport.Reply =
    TestSupport.call("POST", body, Map("Content-Type" -> contentType)) { ctx =>
      // Missing header or body makes .get throw inside the call; the converter writes its reply
      // onto the response using the global execution context.
      converter.parseOntologyFile(ctx.response(), ctx.request().getHeader("Content-Type").get, ctx.getBodyAsString().get)(global)
    }

  def model(turtle: String): Model = ModelFactory.createDefaultModel.read(new StringReader(turtle), null, "TTL")
}

class OntologyTest {
  import OntologyTest._

  /**
   * Checks the export one triple at a time, using the JSON ontology defined above as input.
   */
  @Test def exportWritesTurtle(): Unit = {
    val reply = export(ontology)
    assertEquals(200, reply.status, reply.body)
    assertEquals("text/turtle", reply.headers("content-type"))
    val m = model(reply.body)
    def r(iri: String) = m.createResource(iri)
    assertTrue(m.contains(r(EX + "Person"), RDF.`type`, RDFS.Class))
    assertTrue(m.contains(r(EX + "Person"), RDFS.subClassOf, r(EX + "Agent")))
    assertTrue(m.contains(r(EX + "Person"), RDFS.label, m.createLiteral("Person", "en")))
    // contains with a String object matches a plain literal, so the French part must survive
    // unchanged.
    assertTrue(m.contains(r(EX + "Person"), RDFS.comment, "A human, un être humain"))
    assertTrue(m.contains(r(EX + "name"), RDF.`type`, OWL.DatatypeProperty))
    assertTrue(m.contains(r(EX + "name"), RDFS.domain, r(EX + "Person")))
    assertTrue(m.contains(r(GEO + "wktLiteral"), RDF.`type`, RDFS.Datatype))
    assertTrue(m.contains(r(EX + "knows"), RDF.`type`, OWL.ObjectProperty))
    assertTrue(m.contains(r(EX + "knows"), RDFS.subPropertyOf, r(EX + "related")))
    assertTrue(m.contains(r(EX + "knows"), OWL.inverseOf, r(EX + "knownBy")))
    // The Unspecified property type has to map to rdf:Property, so ex:note must carry that type in
    // the exported graph.
    assertTrue(m.contains(r(EX + "note"), RDF.`type`, RDF.Property))
  }

  /**
   * A number where a list of classes is expected fails decoding, and the route answers 400.
   */
  @Test def exportOfAnUndecodableBodyIs400(): Unit =
    assertEquals(400, export("""{"classes": 1}""").status)

  /**
   * A property type outside DataProperty, ObjectProperty and Unspecified decodes, but the
   * conversion fails with 500.
   */
  @Test def exportOfAnUnknownPropertyTypeIs500(): Unit = {
    val reply = export("""{"prefixes": {}, "classes": [], "properties": [{"id": "http://example.org/p", "type": "Other"}]}""")
    assertEquals(500, reply.status)
    assertTrue(reply.body.startsWith("Unexpected type of property"), reply.body)
  }

  @Test def importReadsTurtleIntoOntologyJson(): Unit = {
    val reply = importFile(turtle, "text/turtle")
    assertEquals(200, reply.status, reply.body)
    assertEquals("application/json", reply.headers("content-type"))
    val json = parse(reply.body)
    // Classes and properties come back as arrays, so each one is found by its prefixed id.
    val person = (json \ "classes").children.find(_ \ "id" == JString("ex:Person")).get
    assertEquals(JArray(List(JString("ex:Agent"))), person \ "subClassOf")
    assertEquals(JString("en"), (person \ "labels")(0) \ "language")
    assertEquals(JString("A human"), (person \ "descriptions")(0) \ "value")
    val name = (json \ "properties").children.find(_ \ "id" == JString("ex:name")).get
    assertEquals(JString("DataProperty"), name \ "type")
    assertEquals(JArray(List(JString("geo:wktLiteral"))), name \ "ranges")
    assertEquals(JString(EX), json \ "prefixes" \ "ex")
  }

  @Test def importThenExportGivesTheSameGraph(): Unit = {
    val imported = importFile(turtle, "text/turtle")
    val exported = export(imported.body)
    assertEquals(200, exported.status, exported.body)
    // isIsomorphicWith compares the two graphs up to blank-node labels.
    assertTrue(model(turtle).isIsomorphicWith(model(exported.body)), exported.body)
  }

  @Test def importOfAPropertyOfBothKindsIs500(): Unit = {
    // OWL.NS is the OWL namespace; typing one property as both DatatypeProperty and ObjectProperty
    // parses, yet is refused with 500.
    val reply = importFile(s"<${EX}p> a <${OWL.NS}DatatypeProperty>, <${OWL.NS}ObjectProperty> .", "text/turtle")
    assertEquals(500, reply.status)
    assertTrue(reply.body.startsWith("Invalid ontology: "), reply.body)
  }

  @Test def importOfASyntaxErrorIs400(): Unit = {
    // The statement lacks its object, so Turtle parsing fails and the reply is 400.
    val reply = importFile("<a> <b> .", "text/turtle")
    assertEquals(400, reply.status)
    assertTrue(reply.body.startsWith("Invalid ontology file: "), reply.body)
  }

  @Test def iriCheckEchoesAValidIri(): Unit =
    // A valid IRI comes back unchanged in a Right.
    assertEquals(Right("http://example.org/a"), IriChecks.validateIri("http://example.org/a", true))

  @Test def iriCheckRefusesAViolation(): Unit =
    // %zz is not valid percent-encoding, since z is no hex digit, so the IRI is refused even with
    // the flag false.
    IriChecks.validateIri("http://example.org/%zz", false) match {
      case Left(InvalidIRIError(message)) => assertTrue(message.startsWith("Bad IRI: "), message)
      case other => fail(s"$other")
    }

  @Test def iriCheckRefusesARelativeIriWhenOnlyAbsolute(): Unit =
    // With the flag true, the relative IRI a/b is refused with this exact message.
    assertEquals(Left(InvalidIRIError("Bad IRI: Not an absolute iri")), IriChecks.validateIri("a/b", true))
}
