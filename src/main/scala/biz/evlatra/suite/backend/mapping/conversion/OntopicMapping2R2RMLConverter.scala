/*
 * Turns a JSON document holding an Ontopic mapping and its lens definitions into R2RML in Turtle.
 * convert decodes the JSON and asks the supplied function for a view translator built from the
 * lenses. It then translates the mapping with that translator. The resulting R2RML mapping is
 * serialized to JSON-LD, parsed by Jena and written back out as pretty-printed Turtle.
 */
package biz.evlatra.suite.backend.mapping.conversion

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.charset.StandardCharsets.UTF_8

import biz.evlatra.suite.backend.mapping._
import biz.evlatra.suite.backend.mapping.r2rml._
import biz.evlatra.suite.backend.mapping.ontopic._
import biz.evlatra.suite.backend.mapping.r2rml.R2RMLSerializer._
import biz.evlatra.suite.backend.mapping.translation.ontopic2r2rml.{OntopicR2rmlTranslation, ViewTranslator}
import biz.evlatra.suite.backend.spec.{OntopicLensDefinitions, OntopicMappingAndLenses}
import com.typesafe.scalalogging.Logger
import io.circe.Decoder._
import io.circe.generic.extras.Configuration
import io.circe.generic.extras.auto._
import io.circe.parser.decode
import io.sphere.json._
import org.apache.jena.rdf.model.ModelFactory
import org.apache.jena.riot.RDFDataMgr
import org.apache.jena.riot.RDFFormat.TURTLE_PRETTY
import org.apache.jena.riot.Lang.JSONLD
import org.slf4j.LoggerFactory

import scala.concurrent.{ExecutionContext, Future}

class OntopicMapping2R2RMLConverter {

  private val logger = Logger(LoggerFactory.getLogger("OntopicMapping2R2RMLConverter"))

  /**
   * With this configuration, circe derives decoders that pick the subtype of a decoded value from
   * its "type" field.
   */
  implicit val configuration: Configuration = Configuration.default.withDiscriminator("type")

  /**
   * Malformed or ill-typed JSON gives a Left at once; failures in the translator or in the
   * translation show up only inside the returned Future.
   */
  def convert(mappingAndLenses: String, translator: OntopicLensDefinitions => Future[ViewTranslator])(implicit ec: ExecutionContext): Either[io.circe.Error, Future[String]] = {
    decode[OntopicMappingAndLenses](mappingAndLenses).map { lenses =>
      for {
        viewTranslator <- translator.apply(lenses.lenses)
        ttl <- translateMapping(lenses, viewTranslator)
      } yield ttl
    }
  }

  private def translateMapping(lenses: OntopicMappingAndLenses, viewTranslator: ViewTranslator)(implicit ec: ExecutionContext): Future[String] = {
    logger.debug(lenses.mapping.toString)

    OntopicR2rmlTranslation.translate(lenses.mapping, viewTranslator).map(toTurtle)
  }

  private def toTurtle(mapping: R2RMLMapping) = {
    logger.debug(mapping.toString)

    val json = toJSON(mapping)(R2RMLSerializer.json)
    logger.debug(json)

    val model = ModelFactory.createDefaultModel
    // The JSON-LD text goes through a Jena model so that Jena renders the Turtle; UTF-8 is used
    // both when reading the bytes and when decoding the output.
    RDFDataMgr.read(model, new ByteArrayInputStream(json.getBytes(UTF_8)), JSONLD)

    val stream = new ByteArrayOutputStream
    RDFDataMgr.write(stream, model, TURTLE_PRETTY)

    val turtle = stream.toString(UTF_8)
    logger.debug(turtle)
    turtle
  }

}
