/*
 * Builds an Ontop DB cast term for a column. The input argument is transformed first, and the
 * resulting term is then wrapped in a cast to the mapped target type.
 */
package biz.evlatra.suite.backend.view.conversion

import it.unibz.inf.ontop.dbschema.NamedRelationDefinition
import it.unibz.inf.ontop.model.term.ImmutableTerm

import scala.concurrent.{ExecutionContext, Future}

case class Cast(
  argument: ConditionInput,
  targetType: String
) extends ColumnTransformation with SecondaryTransformer {
  override def transform(
    name: String,
    term: ImmutableTerm,
    alias: String,
    relations: Seq[OntopicAddedColumn]
  )(implicit
    context: ExecutionContext,
    conversionContext: ConversionContext
  ): Future[ImmutableTerm] = {
    val termFactory = conversionContext.getCoreSingletons.getTermFactory
    val dbTypeFactory = conversionContext.getCoreSingletons.getTypeFactory.getDBTypeFactory
    // Only InputArgument is accepted. Any other condition input throws directly instead of
    // returning a failed Future.
    argument match {
      case InputArgument =>
        val future = this.transformInputArgument(name, term, alias, relations)(context, conversionContext)
        val dbType = this.transformCastTypeToOntopType(targetType, dbTypeFactory)
        // The cast is applied on the given execution context once the transformed input term is
        // available.
        future.map(t => termFactory.getDBCastFunctionalTerm(dbType, t))(context)
      case _ => throw new IllegalArgumentException("Missing input argument for cast")
    }
  }
}
