/*
 * Parses RDF text into a Jena model, then turns its prefixes, named classes and properties into an
 * OntopicOntology and serializes it to JSON. Parsing runs in one Future and extraction in a
 * chained one, so any exception in either step fails the returned Future. Properties are found
 * with a SPARQL query in loadProperties. The collect helpers turn a resource's related nodes into
 * prefixed names or language-tagged literals, giving None when nothing is found.
 */
package biz.evlatra.suite.backend.ontology

import org.apache.jena.rdf.model._
import org.apache.jena.vocabulary.{OWL, RDFS}
import org.apache.jena.riot.RDFLanguages._
import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.concurrent.{ExecutionContext, Future}
import io.sphere.json._
import org.apache.jena.riot.RDFParser
import org.apache.jena.query.QueryFactory
import org.apache.jena.query.QueryExecutionFactory
import org.apache.jena.vocabulary.RDF
import org.apache.jena.riot.system.ErrorHandlerFactory._
import scala.Seq

class OntologyLoader {

  /**
   * The content type both picks the parser language and is passed as the HTTP accept value.
   */
  def parseOntology(contentType: String, data: String)(implicit context: ExecutionContext): Future[String] = {
    Future {
      val model = ModelFactory.createDefaultModel
      RDFParser.create
        .fromString(data)
        .lang(contentTypeToLang(contentType))
        .httpAccept(contentType)
        .errorHandler(errorHandlerStrict)
        .parse(model)
      model
    }
    .flatMap { model =>
      Future {
        val prefixes = model.getNsPrefixMap.entrySet.asScala.map(e => e.getKey -> e.getValue).toMap
        val map =
          // If there is a default empty prefix which duplicates some other prefix, remove the empty one
          if (prefixes.get("").exists(s => prefixes.toSeq.filter(!_._1.isEmpty).exists(_._2 == s)))
            prefixes - ""
          else prefixes

        // Resources typed as both rdfs:Class and owl:Class appear once because the two sets are
        // merged. Blank nodes are dropped since they have no URI to prefix.
        val classes =
          (model.listResourcesWithProperty(RDF.`type`, RDFS.Class).toSet.asScala ++
           model.listResourcesWithProperty(RDF.`type`, OWL.Class).toSet.asScala)
            .filterNot(_.isAnon)
            .map { resource =>
              OntopicClass(
                toPrefixedName(resource, map),
                collectValues(resource, RDFS.subClassOf, model, map, true),
                collectStringLiterals(resource, RDFS.label, model),
                collectStringLiterals(resource, RDFS.comment, model)
              )
            }
            .toSeq

        val properties = loadProperties(model, map)

        new OntopicOntology(classes, properties, map, None)
      }.map(toJSON(_))
    }
  }

  private def loadProperties(model: Model, map: Map[String,String]): Seq[OntopicProperty] = {
    val buffer = new ListBuffer[OntopicProperty]()
    val query  = QueryFactory.create(
      """
        | PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>
        | PREFIX owl: <http://www.w3.org/2002/07/owl#>
        | PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>
        | PREFIX schema: <http://schema.org/>
        |
        |SELECT DISTINCT ?prop ?isData ?isObject
        |WHERE {
        |  {
        |    VALUES ?pc { rdf:Property owl:DatatypeProperty owl:ObjectProperty owl:AnnotationProperty }
        |    ?prop a ?pc
        |  } UNION
        |  {
        |    VALUES ?pp { rdfs:domain rdfs:range rdfs:subPropertyOf schema:domainIncludes schema:rangeIncludes }
        |    ?prop ?pp _:v
        |  }
        |  FILTER (isIRI(?prop))
        |  BIND (EXISTS { ?prop a owl:DatatypeProperty } AS ?isData)
        |  BIND (EXISTS { ?prop a owl:ObjectProperty } AS ?isObject)
        |}""".stripMargin
    )
    val execution = QueryExecutionFactory.create(query, model)
    try {
      val set = execution.execSelect
      while (set.hasNext) {
        val solution = set.nextSolution
        val resource = solution.getResource("prop")
        val isData   = solution.getLiteral("isData").getBoolean
        val isObject = solution.getLiteral("isObject").getBoolean
        // Throwing here fails the whole parse rather than choosing one kind.
        if (isData && isObject)
          throw new Exception(f"Invalid ontology: $resource is both declared as object and data property")

        buffer += OntopicProperty(
          toPrefixedName(resource, map),
          Some(()).filter(_ => isData || isObject).map(_ => if (isData) "DataProperty" else "ObjectProperty"),
          collectValues(resource, RDFS.subPropertyOf, model, map, false),
          collectValues(resource, RDFS.domain, model, map, true),
          collectValuesFiltered(resource, RDFS.range, model, map, true, true),
          collectValues(resource, OWL.inverseOf, model, map, false),
          collectStringLiterals(resource, RDFS.label,    model),
          collectStringLiterals(resource, RDFS.comment,  model)
        )
      }
    } finally { if (execution ne null) execution.close }
    buffer
  }

  private def toPrefixedName(resource: Resource, map: Map[String,String]): String = {
    val uri = resource.getURI
    map.toSeq.find(t => uri.startsWith(t._2)).map(t => t._1 + ":" + uri.substring(t._2.length)).getOrElse(uri)
  }

  private def collectValues(resource: Resource, property: Property, model: Model, map: Map[String,String], filterThing: Boolean): Option[Seq[String]] = {
    collectValuesFiltered(resource, property, model, map, filterThing, false)
  }

  /**
   * Drops blank-node objects, and owl:Thing or rdfs:Literal when the matching flag is set, then
   * prefixes what remains.
   */
  private def collectValuesFiltered(resource: Resource, property: Property, model: Model, map: Map[String,String], filterThing: Boolean, filterLiteral: Boolean): Option[Seq[String]] = {
    nonEmptyOption(model.listObjectsOfProperty(resource, property).toList.asScala
      .filterNot(_.isAnon)
      .filterNot(n => filterThing && (n == OWL.Thing))
      .filterNot(n => filterLiteral && (n == RDFS.Literal))
      .map(n => toPrefixedName(n.asResource, map)))
  }

  private def collectStringLiterals(resource: Resource, property: Property, model: Model): Option[Seq[StringLiteral]] = {
    nonEmptyOption(model.listObjectsOfProperty(resource, property).toList.asScala
      .map(_.asLiteral)
      .map { n => new StringLiteral(n.getString, Some(n.getLanguage).filterNot(_.isEmpty))})
  }

  /**
   * An empty sequence becomes None, so callers never receive Some(empty).
   */
  private def nonEmptyOption[A](seq: Seq[A]): Option[Seq[A]] = Some(seq).filterNot(_.isEmpty)

}
