/*
 * Finds the natural RDF datatype of one lens column and returns it as JSON text. The lens relation
 * is loaded asynchronously. The column is then bound to a variable in an extensional data node,
 * and that node's single term type is extracted. The output is an object with a datatype IRI, or
 * an empty object when no datatype is found.
 */
package biz.evlatra.suite.backend.view.datatypes

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.view.conversion.NamedLens
import biz.evlatra.suite.backend.view.internal.LensRelationLoader
import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo
import it.unibz.inf.ontop.iq.`type`.SingleTermTypeExtractor
import it.unibz.inf.ontop.model.term.Variable
import it.unibz.inf.ontop.model.`type`.DBTermType
import org.json4s.{Formats, JField, JObject, JString}
import org.json4s.jackson.Serialization

import scala.concurrent.{ExecutionContext, Future}

final class LensDatatypes() {

  def build(lens: NamedLens, info: JDBCConnectionInfo, metadataText: String, columnName: String, connectionProvider: ConnectionProvider, settings: Option[java.util.Properties])(implicit executionContext: ExecutionContext): Future[String] = {
    val loader = new LensRelationLoader(metadataText, info, connectionProvider, settings)
    for {
      (definition, configuration, parameters) <- loader.loadLensRelation(lens)
      optional <- Future {
        // The column name goes through the quoted ID factory so that it is looked up the way the
        // relation's attribute identifiers are built.
        val attribute = definition.getAttribute(parameters.getQuotedIDFactory.createAttributeID(columnName))
        val variable = configuration.getTermFactory.getVariable(columnName)
        // Attribute indexes start at one, but the node's argument map starts at zero, hence the
        // minus one. For example, the third column maps to position 2.
        val node = configuration.getIQFactory.createExtensionalDataNode(definition, com.google.common.collect.ImmutableMap.of[Integer, Variable](attribute.getIndex - 1, variable))
        val instance = configuration.getInjector.getInstance(classOf[SingleTermTypeExtractor])
        // Only DB term types give a natural RDF datatype. Other or missing types leave the
        // Optional empty.
        instance.extractSingleTermType(variable, node)
          .filter(t => t.isInstanceOf[DBTermType])
          .flatMap(t => t.asInstanceOf[DBTermType].getNaturalRDFDatatype)
      }
    } yield {
      import org.json4s.jackson.Serialization.write
      implicit val formats: Formats = Serialization.formats(org.json4s.NoTypeHints)
      // The Java Optional is converted so that a missing datatype is written as an empty JSON
      // object.
      val option = if (optional.isPresent) Some(optional.get) else None
      write {
        option.map(datatype => {
          JObject(JField("datatype", JString(datatype.getIRI.getIRIString)))
        }).getOrElse(JObject())
      }
    }
  }
}
