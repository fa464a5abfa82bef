/*
 * Converts a JSON ontology description into pretty-printed Turtle, and turns uploaded ontology
 * files into JSON through the loader, writing each result to a Vert.x response. The conversion
 * chains three futures: decoding with circe, building a Jena model of classes and properties, then
 * serialising it. Because they are chained, a failure at any stage skips the later ones. Decode
 * errors become 400, and other failures become 500.
 */
package biz.evlatra.suite.backend.http.provider

import java.io.ByteArrayOutputStream

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

import biz.evlatra.suite.backend.spec.PrefixExpander
import biz.evlatra.suite.backend.ontology._

import io.circe.generic.extras.Configuration
import io.circe.parser.decode
import io.vertx.scala.core.http._
import org.apache.jena.rdf.model.{Model, ModelFactory, Resource}
import org.apache.jena.riot.{RDFDataMgr, RDFFormat, RiotException}
import org.apache.jena.vocabulary._

object OntologyConverter {
  /**
   * Each label becomes an rdfs:label and each description an rdfs:comment literal, tagged with its
   * language when one is given. A missing list adds nothing.
   */
  private def addLabelsAndComments(resource: Resource, annotated: Annotated, model: Model): Unit = {
    for (label <- annotated.labels.getOrElse(Seq()))
      resource.addProperty(RDFS.label, label.language.map(model.createLiteral(label.value, _)).getOrElse(model.createLiteral(label.value)))
    for (description <- annotated.descriptions.getOrElse(Seq()))
      resource.addProperty(RDFS.comment, description.language.map(model.createLiteral(description.value, _)).getOrElse(model.createLiteral(description.value)))
  }
}

class OntologyConverter {
  private val ontologyParser = new OntologyLoader()

  /**
   * The auto-derived decoders imported below use this setting to pick a subtype from the JSON
   * "type" field.
   */
  private implicit val configuration: Configuration = Configuration.default.withDiscriminator("type")

  import io.circe.generic.extras.auto._

  def convertOntology(response: HttpServerResponse, dsId: String, json: String)(implicit context: ExecutionContext): Unit = {
    (for {
      // Decode errors are wrapped as InvalidPayload, which the response handler below maps to a
      // 400.
      ontology <- decode[OntopicOntology](json) match {
        case Right(ontology) => Future.successful(ontology)
        case Left(e) => Future.failed(InvalidPayload(e))
      }
      model <- Future {
        val model = ModelFactory.createDefaultModel

        model.setNsPrefixes(ontology.prefixes.asJava);
        // Expands prefixed ids using the ontology's own prefixes, which were also registered on
        // the model above for Turtle output.
        implicit val expander: String => String = PrefixExpander.expandPrefix(_, ontology.prefixes)

        for (class0 <- ontology.classes) {
          val resource = model.getResource(expander(class0.id))
            .addProperty(RDF.`type`, RDFS.Class)
          class0.subClassOf.getOrElse(Nil).foreach(id => resource.addProperty(RDFS.subClassOf, model.createResource(expander(id))))
          OntologyConverter.addLabelsAndComments(resource, class0, model)
        }

        for (property <- ontology.properties) {
          // "DataProperty" maps to owl:DatatypeProperty and "ObjectProperty" to
          // owl:ObjectProperty. A missing type or "Unspecified" falls back to rdf:Property. Any
          // other string throws inside the future, which produces a 500.
          val propertyType = property.`type`.flatMap {
            case "DataProperty" => Some(OWL.DatatypeProperty)
            case "ObjectProperty" => Some(OWL.ObjectProperty)
            case "Unspecified" => None
            case _ => throw new Exception(s"Unexpected type of property: ${property.`type`}")
          }.getOrElse(RDF.Property)


          val resource = model.getResource(expander(property.id))
            .addProperty(RDF.`type`, propertyType)
          property.subPropertyOf.getOrElse(Nil).foreach(id => resource.addProperty(RDFS.subPropertyOf, model.createResource(expander(id))))
          property.domains.getOrElse(Nil).foreach(id => resource.addProperty(RDFS.domain, model.createResource(expander(id))))
          property.ranges.getOrElse(Nil).foreach(id => resource.addProperty(RDFS.range, model.createResource(expander(id))))
          property.inverses.getOrElse(Nil).foreach(id => resource.addProperty(OWL.inverseOf, model.createResource(expander(id))))
          OntologyConverter.addLabelsAndComments(resource, property, model)
        }

        // This runs after every property has been added, so it sees all ranges. URI ranges listed
        // in NonXsdDatatypeNames are collected into a set, so each one is typed rdfs:Datatype
        // once.
        model.listObjectsOfProperty(RDFS.range)
          .filterKeep(_.isURIResource)
          .mapWith(_.asResource.getURI)
          .filterKeep(NonXsdDatatypeNames.names.contains)
          .toSet()
          .forEach(id => model.add(model.createResource(id), RDF.`type`, RDFS.Datatype))

        model
      }
      s <- {
        Future {
          // Turtle is written to memory and decoded as UTF-8 to produce the response body.
          val stream = new ByteArrayOutputStream()
          RDFDataMgr.write(stream, model, RDFFormat.TURTLE_PRETTY)
          stream.toString("UTF-8")
        }
      }
    } yield s)
    .onComplete({
      case Success(s) => response.putHeader("Content-Type", "text/turtle").end(s)
      // Must precede the catch-all. It returns circe's error text rather than a message.
      case Failure(e:InvalidPayload) => response.setStatusCode(400).end(e.error.toString)
      case Failure(e) => response.setStatusCode(500).end(Option(e.getMessage).getOrElse(e.getClass.toString))
    })
  }

  def parseOntologyFile(response: HttpServerResponse, contentType: String, data: String)(implicit context: ExecutionContext): Unit = {
    ontologyParser.parseOntology(contentType, data) onComplete {
      case Success(model) => response.putHeader("Content-Type", "application/json").end(model)
      // RiotException is Jena's parse error, so unreadable input is reported as a client error.
      case Failure(e:RiotException) => response.setStatusCode(400).end(s"Invalid ontology file: ${e.getMessage}")
      case Failure(e) => response.setStatusCode(500).end(Option(e.getMessage).getOrElse(e.getClass.toString))
    }
  }
}
