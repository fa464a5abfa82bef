package biz.evlatra.suite.backend.view.conversion

import it.unibz.inf.ontop.injection.CoreSingletons
import it.unibz.inf.ontop.model.`type`.DBTermType
import it.unibz.inf.ontop.model.term.ImmutableTerm

import scala.concurrent.Future

/**
 * The Ontop factories the conversion steps build their terms with, and the DB types of those terms.
 */
trait ConversionContext {
  def getCoreSingletons: CoreSingletons

  def coreSingletons: CoreSingletons = getCoreSingletons

  def transformTerm(term: ImmutableTerm): Future[DBTermType]
}
