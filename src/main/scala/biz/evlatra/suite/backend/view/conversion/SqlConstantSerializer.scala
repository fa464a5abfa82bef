/*
 * Builds an Ontop SQL core configuration from the data source's Ontop properties plus the given
 * driver. It then exposes that configuration's injector and core singletons, and renders terms
 * through the dialect's term serializer wrapped in DbTermSerializer. The constructor does all of
 * this setup, so each instance holds one configuration.
 */
package biz.evlatra.suite.backend.view.conversion

import java.util.Properties

import biz.evlatra.suite.backend.view.results.JDBCConnectionInfo
import com.google.common.collect.ImmutableMap
import com.google.inject.Injector
import it.unibz.inf.ontop.dbschema.QualifiedAttributeID
import it.unibz.inf.ontop.generation.serializer.SelectFromWhereSerializer
import it.unibz.inf.ontop.injection.{CoreSingletons, OntopSQLCoreConfiguration}
import it.unibz.inf.ontop.model.term.{ImmutableTerm, Variable}

/**
 * Serializes terms into the SQL of the given driver's dialect. The Ontop configuration is built
 * from the data source's settings; no connection is opened.
 */
final class SqlConstantSerializer(driverName: String, info: JDBCConnectionInfo, properties: Option[Properties]) {

  val injector: Injector = {
    val settings = info.generateOntopProperties(properties)
    // The driver set here replaces any jdbc.driver that generateOntopProperties produced.
    settings.setProperty("jdbc.driver", driverName)
    OntopSQLCoreConfiguration.defaultBuilder().properties(settings).build().getInjector
  }

  val coreSingletons: CoreSingletons = injector.getInstance(classOf[CoreSingletons])

  private val serializer = new DbTermSerializer(
    injector.getInstance(classOf[SelectFromWhereSerializer]).getTermSerializer,
    coreSingletons.getTermFactory)

  def serializeTerm(term: ImmutableTerm): String =
    // The variable map is empty, so variables are not mapped to qualified columns when a term is
    // serialized.
    serializer.serialize(term, ImmutableMap.of[Variable, QualifiedAttributeID]())
}
