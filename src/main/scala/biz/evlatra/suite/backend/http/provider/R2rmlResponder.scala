/*
 * Converts a mapping-and-lenses text into R2RML Turtle and writes the result to a Vert.x HTTP
 * response. serveR2rml picks one of two translator builders by the useDefinitions flag and passes
 * it to the mapping converter, which calls it with the parsed lens definitions. Both builders
 * fetch per-data-source information by dsId without blocking. They resolve lenses through the
 * definitions' name-to-hash and relation lists and load converted lenses from the lens provider's
 * cache. The response gets status 400 for a conversion error, 500 when the asynchronous conversion
 * fails, and a text/turtle body on success.
 */
package biz.evlatra.suite.backend.http.provider

import java.sql.DriverManager

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.http.fetch.{CredentialFetcher, _}
import biz.evlatra.suite.backend.mapping.conversion.OntopicMapping2R2RMLConverter
import biz.evlatra.suite.backend.mapping.translation.ontopic2r2rml.{
  LenslessR2rmlTranslator,
  ViewTranslator,
  CachingRelationTranslator
}
import biz.evlatra.suite.backend.spec.OntopicLensDefinitions
import biz.evlatra.suite.backend.view.conversion.QuotationHelper
import biz.evlatra.suite.backend.view.expansion.ExpandedLens
import cats.syntax.show._
import io.circe.generic.extras.Configuration
import io.circe.generic.extras.auto._
import io.circe.parser.decode
import io.vertx.scala.core.http.HttpServerResponse
import it.unibz.inf.ontop.utils.ConstantSerializer

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

class R2rmlResponder(lensSource: ExpandedLensProvider,
                     connectionInfoFetcher: CredentialFetcher,
                     lensProvider: ConvertedLensProvider,
                     metadataFetcher: DbMetadataFetcher,
                     connectionPool: ConnectionProvider,
                     propertiesFetcher: CustomPropertiesFetcher,
                    ) {
  /**
   * Implicit config used by the auto-derived decoder at the decode call: the JSON field "type"
   * picks the subtype when decoding ExpandedLens.
   */
  implicit val config: Configuration = Configuration.default.withDiscriminator("type")
  private[this] val mappingConverter = new OntopicMapping2R2RMLConverter

  def serveR2rml(response: HttpServerResponse,
                 dsId: String,
                 mappingAndLenses: String,
                 useDefinitions: Boolean)(implicit context: ExecutionContext): Unit = {

    // The steps run one after another: driver name, then metadata, then quotation helper. When the
    // credentials carry no jdbc.driver, the driver class is looked up from the JDBC URL inside a
    // Future, so a lookup exception fails the Future instead of being thrown.
    def constructTranslator(definitions: OntopicLensDefinitions) = {
      for {
        driverName <- connectionInfoFetcher
          .fetchCredentials(dsId)
          .flatMap(info =>
            info.`jdbc.driver`
              .map(Future.successful)
              .getOrElse(Future(DriverManager.getDriver(info.`jdbc.url`).getClass.getCanonicalName))
          )
        valueConverter = new ConstantSerializer(driverName)
        metadata <- metadataFetcher.fetchMetadata(dsId)
        quotationHelper <- QuotationHelper.parseQuotationString(metadata)
        relationTranslator = new CachingRelationTranslator(
          quotationHelper,
          valueConverter,
          valueFormatter = relation => {
            // The relation name is matched against definitions.hashes and the first entry with an
            // equal name supplies the hash; with no match the formatter returns a failed Future.
            val hashOption = definitions.hashes
              .find(_.name.equals(relation))
              .map(_.hash)
            if (hashOption.isEmpty) {
              Future.failed(
                new Exception(
                  s"No hash found for relation${relation.mkString(".")}"
                )
              )
            } else {
              for {
                // Besides the starting hash, loadLens gets a resolver for other hashes. The
                // resolver maps hash to relation name, name to declaration, and declaration to a
                // cached converted lens, and fails at the first missing lookup.
                json <- lensSource.loadLens(
                  hashOption.get,
                  dsId,
                  function = s =>
                    for {
                      relationName <- definitions.hashes
                        .find(_.hash.equals(s))
                        .map(_.name)
                        .map(Future.successful)
                        .getOrElse {
                          Future.failed(
                            new Exception(
                              s"No relation found for hash$s"
                            )
                          )
                        }
                      declaration <- definitions.relations
                        .find(_.name.equals(relationName))
                        .map(Future.successful)
                        .getOrElse {
                          Future.failed(new Exception(s"Lens ${relationName.mkString(".")} not found"))
                        }
                      convertedLens <- lensProvider.loadCachedLens(dsId, s, declaration)
                    } yield convertedLens
                )
                // The loaded JSON must decode as ExpandedLens; a decoding error becomes a failed
                // Future whose message is the shown circe error.
                lens <- decode[ExpandedLens](json) match {
                  case Right(expandedLens) => Future.successful(expandedLens)
                  case Left(error) =>
                    Future.failed(new Exception(s"Invalid expanded lens: ${error.show}"))
                }
              } yield lens
            }
          },
          lensQuery = (lens, columnName, relation) =>
            lens.columns
              .find(_.name.equals(columnName))
              .map(_.datatype)
              .map(datatype =>
                datatype
                  .map(Future.successful)
                  .getOrElse {
                    // The column exists but has no datatype. A missing column instead fails with
                    // the "not found" message below, and a datatype present returns success.
                    Future.failed(
                      new Exception(
                        s"Unknown datatype for $columnName in the lens $relation. Needed for converting the mapping into R2RML."
                      )
                    )
                  }
              )
              .getOrElse {
                Future.failed(new Exception(s"Column $columnName not found in the lens $relation"))
              }
        )
      } yield relationTranslator
    }

    // With duplicate names, toMap keeps the last entry. A relation resolves only when it appears
    // in both maps; otherwise lensSource returns a failed Future naming the dotted relation.
    def lenslessTranslator(definitions: OntopicLensDefinitions) = {
      val relationToHashMap = definitions.relations.map(c => c.name -> c).toMap
      val relationToNameMap = definitions.hashes.map(h => h.name -> h.hash).toMap

      val lensSource = (relation: Seq[String]) =>
        relationToHashMap
          .get(relation)
          .flatMap(c => relationToNameMap.get(relation).map(hash => (c, hash)))
          .map {
            case (compiledMappingDecl, hash) =>
              lensProvider.loadCachedLens(dsId, hash, compiledMappingDecl)
          }
          .getOrElse {
            Future.failed(new Exception(s"Lens ${relation.mkString(".")} not found"))
          }

      // The three fetches are chained in sequence, and any failure stops the chain; the custom
      // properties are wrapped in Some for the translator.
      for {
        credentials <- connectionInfoFetcher.fetchCredentials(dsId)
        metadata <- metadataFetcher.fetchMetadata(dsId)
        props <- propertiesFetcher.fetchProperties(dsId)
        translator = new LenslessR2rmlTranslator(credentials,
                                                 metadata,
                                                 lensSource,
                                                 connectionPool,
                                                 Some(props))
      } yield translator
    }

    // useDefinitions true selects the lensless translator; false selects the caching relation
    // translator built from hashes and expanded lenses.
    val translator: OntopicLensDefinitions => Future[ViewTranslator] = if (!useDefinitions) {
      constructTranslator
    } else {
      lenslessTranslator
    }
    // A Left here is a synchronous conversion error sent as 400. A Right holds the pending Turtle,
    // and the response is written only when that Future completes.
    mappingConverter.convert(mappingAndLenses, translator) match {
      case Right(futureTurtle) =>
        futureTurtle.onComplete {
          case Success(turtle) =>
            response
              .putHeader("Content-Type", "text/turtle")
              .end(turtle)
          case Failure(exception) =>
            response
              .setStatusCode(500)
              .end(Option(exception.getMessage).getOrElse(exception.getClass().toString()))
        }
      case Left(error) =>
        response
          .setStatusCode(400)
          .end(error.show)
    }
  }

}
