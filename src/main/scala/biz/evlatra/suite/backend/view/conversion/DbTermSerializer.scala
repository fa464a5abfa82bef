/*
 * Serializes Ontop terms to SQL text without column-ID mappings. Variables become their bare
 * names, and functional terms render through their DB function symbol's native string, serializing
 * arguments recursively. Any other term goes to the wrapped fallback serializer.
 */
package biz.evlatra.suite.backend.view.conversion

import com.google.common.collect.ImmutableMap

import it.unibz.inf.ontop.generation.serializer.SQLSerializationException
import it.unibz.inf.ontop.generation.serializer.impl.SQLTermSerializer
import it.unibz.inf.ontop.model.term.functionsymbol.db._
import it.unibz.inf.ontop.dbschema._
import it.unibz.inf.ontop.model.term.{ImmutableTerm, ImmutableFunctionalTerm, TermFactory, Variable}

final class DbTermSerializer (
  fallbackSerializer: SQLTermSerializer,
  termFactory: TermFactory,
) extends SQLTermSerializer {
  /**
   * This map is always empty, so recursive calls from serializeFunctionalTerm pass the empty-map
   * check in serialize.
   */
  private val columnIds: ImmutableMap[Variable, QualifiedAttributeID] =
    ImmutableMap.of[Variable, QualifiedAttributeID]()

  override def serialize(
    term: ImmutableTerm,
    map: ImmutableMap[Variable, QualifiedAttributeID],
  ): String = {
    // Callers must pass an empty map, and any column-ID mapping is rejected.
    if (!map.isEmpty) {
      throw new IllegalArgumentException("Unexpected non-empty map of column IDs")
    }

    term match {
      case t: Variable =>
        t.getName
      case t: ImmutableFunctionalTerm =>
        serializeFunctionalTerm(t)
      case _ =>
        fallbackSerializer.serialize(term, map)
    }
  }

  def serializeFunctionalTerm(term: ImmutableFunctionalTerm): String =
    term.getFunctionSymbol match {
      case t: DBFunctionSymbol =>
        t.getNativeDBString(term.getTerms, (t: ImmutableTerm) =>
          serialize(t, columnIds), termFactory)
      case _ =>
        throw new SQLSerializationException("Only DBFunctionSymbols must be provided to a SQLTermSerializer");
    }
}
