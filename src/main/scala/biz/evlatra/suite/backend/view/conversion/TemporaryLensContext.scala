package biz.evlatra.suite.backend.view.conversion

import java.io.StringReader
import java.util.Properties

import biz.evlatra.suite.backend.db.connection.ConnectionProvider
import biz.evlatra.suite.backend.view.internal.LazyJdbcConnection
import biz.evlatra.suite.backend.view.ontopic._
import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo
import it.unibz.inf.ontop.dbschema.{QuotedIDFactory, SerializedMetadataProvider}
import it.unibz.inf.ontop.dbschema.impl.JDBCMetadataProviderFactory
import it.unibz.inf.ontop.injection.CoreSingletons
import it.unibz.inf.ontop.model.`type`.DBTermType
import it.unibz.inf.ontop.model.term.{ImmutableTerm, Variable}

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}

/**
 * The conversion context of one lens: the serializer's Ontop factories, and the DB types of the
 * columns of the lens's parent relations, read from the data source's metadata extract (relations
 * missing from it are read from the database).
 */
final class TemporaryLensContext(
  serializer: SqlConstantSerializer,
  quote: String,
  lens: OntopicViewSpec,
  info: JDBCConnectionInfo,
  metadata: String,
  connectionProvider: ConnectionProvider,
  properties: Option[Properties])(implicit executionContext: ExecutionContext) extends ConversionContext {

  override def getCoreSingletons: CoreSingletons = serializer.coreSingletons

  // the parent relations with the prefix their columns get in the lens
  private val parents: Seq[(Seq[String], String)] = lens match {
    case l: OntopicBasicLens => Seq((l.baseRelation, ""))
    case l: BasicOntopicViewDefinition => Seq((l.baseRelation, ""))
    case l: OntopicJoinLens => l.join.relations.zip(l.join.columnPrefixes)
    case l: JoinOntopicViewDefinition => l.join.relations.zip(l.join.columnPrefixes)
    case _ => Seq.empty
  }

  // the ID factory of the data source and the DB type of each column, by its name in the lens
  private lazy val columnTypes: Future[(QuotedIDFactory, Map[String, DBTermType])] = Future {
    val injector = serializer.injector
    val connection = new LazyJdbcConnection(connectionProvider, info, properties)
    try {
      val provider = injector.getInstance(classOf[SerializedMetadataProvider.Factory]).getMetadataProvider(
        new StringReader(metadata),
        () => injector.getInstance(classOf[JDBCMetadataProviderFactory]).getMetadataProvider(connection))
      val idFactory = provider.getQuotedIDFactory
      (idFactory, parents.flatMap { case (relation, prefix) =>
        provider.getRelation(idFactory.createRelationID(QuotationHelper.quoteAll(relation, quote): _*)).getAttributes.asScala
          .map(a => (prefix + a.getID.getName) -> a.getTermType)
      }.toMap)
    } finally {
      connection.close()
    }
  }

  override def transformTerm(term: ImmutableTerm): Future[DBTermType] = term match {
    case variable: Variable =>
      columnTypes.map { case (idFactory, types) =>
        types.getOrElse(idFactory.createAttributeID(variable.getName).getName,
          throw new IllegalArgumentException(s"Unknown column ${variable.getName}"))
      }
    case _ =>
      Future {
        val inferred = term.inferType()
        val termType = if (inferred.isPresent) inferred.get.getTermType else java.util.Optional.empty()
        termType.orElseThrow(() => new IllegalArgumentException(s"No type for $term")) match {
          case dbType: DBTermType => dbType
          case other => throw new IllegalArgumentException(s"Not a DB type: $other")
        }
      }
  }
}
