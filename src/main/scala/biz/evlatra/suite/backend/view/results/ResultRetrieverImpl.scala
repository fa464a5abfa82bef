package biz.evlatra.suite.backend.view.results

import java.util.Properties

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.mapping.translation.ontopic2r2rml.FilterCondition
import biz.evlatra.suite.backend.view.conversion.NamedLens
import biz.evlatra.suite.backend.view.internal.LensRelationLoader
import it.unibz.inf.ontop.dbschema.Lens
import it.unibz.inf.ontop.injection.TranslationFactory
import it.unibz.inf.ontop.iq.IQTree
import it.unibz.inf.ontop.iq.lens.LensUnfolder
import it.unibz.inf.ontop.iq.node.{ConstructionNode, NativeNode}

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}

/**
 * Produces the SQL query of a lens: its IQ unfolded over the base tables and turned into native SQL by Ontop,
 * selecting exactly the lens's columns under their names.
 */
final class ResultRetrieverImpl(info: JDBCConnectionInfo, metadata: String, connection: ConnectionProvider, properties: Option[Properties])
                               (implicit executionContext: ExecutionContext) extends ResultRetriever {

  private val loader = new LensRelationLoader(metadata, info, connection, properties)

  override def retrieve(lens: NamedLens, set: Set[FilterCondition], shortFormLenses: Boolean): Future[String] = {
    loader.loadLensRelation(lens).map { case (relation, configuration, parameters) =>
      val termFactory = configuration.getTermFactory
      val iqFactory = configuration.getIQFactory
      val iq = configuration.getInjector.getInstance(classOf[LensUnfolder]).optimize(relation.asInstanceOf[Lens].getIQ)
      // column = value, the value as a DB string constant that Ontop quotes and escapes
      val conditions = set.toList.map { case FilterCondition(column, value) =>
        val attribute = relation.getAttribute(parameters.getQuotedIDFactory.createAttributeID(column))
        termFactory.getDBNonStrictDefaultEquality(iq.getProjectionAtom.getTerm(attribute.getIndex - 1), termFactory.getDBStringConstant(value))
      }
      val tree = termFactory.getConjunction(conditions.asJava.stream()).map[IQTree](condition =>
        iqFactory.createUnaryIQTree(iqFactory.createFilterNode(condition), iq.getTree)).orElse(iq.getTree)
      // Post-processing is avoided, so that every column is computed by the query itself.
      val query = configuration.getInjector.getInstance(classOf[TranslationFactory]).create(parameters)
        .generateSourceQuery(iqFactory.createIQ(iq.getProjectionAtom, tree), true)
      // The native node selects every column that it reads; the node above it keeps the lens's columns.
      val native = nativeNode(query.getTree)
      val projection = query.getTree.getRootNode.asInstanceOf[ConstructionNode].getSubstitution
      relation.getAttributes.asScala.map { attribute =>
        val column = native.getColumnNames.get(projection.apply(iq.getProjectionAtom.getTerm(attribute.getIndex - 1)))
        s"v.${column.getSQLRendering} AS ${attribute.getID.getSQLRendering}"
      }.mkString("SELECT ", ", ", s" FROM (${native.getNativeQueryString}) v")
    }
  }

  private def nativeNode(tree: IQTree): NativeNode = tree match {
    case node: NativeNode => node
    case _ => tree.getChildren.asScala.headOption.map(nativeNode)
      .getOrElse(throw new IllegalStateException(s"No native query for the lens: $tree"))
  }
}
