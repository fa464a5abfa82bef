/*
 * Wraps a fixed SQL boolean text as an Ontop DB function symbol with no arguments and the given
 * boolean DB type, so that raw SQL can sit inside an Ontop expression.
 */
package biz.evlatra.suite.backend.view.conversion

import java.util.function.{Function => JFunction}

import com.google.common.collect.ImmutableList
import it.unibz.inf.ontop.model.`type`.{DBTermType, TermType}
import it.unibz.inf.ontop.model.term.{ImmutableTerm, TermFactory}
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbolSerializer
import it.unibz.inf.ontop.model.term.functionsymbol.db.impl.DBBooleanFunctionSymbolWithSerializerImpl

/**
 * A boolean DB function symbol without arguments whose SQL is the given text, as written.
 */
class NativeBooleanFunctionSymbol(expression: String, dbBooleanType: DBTermType)
  extends DBBooleanFunctionSymbolWithSerializerImpl(
    expression,
    ImmutableList.of[TermType](),
    dbBooleanType,
    false,
    new DBFunctionSymbolSerializer {
      /**
       * The arguments, the converter and the factory are ignored: the SQL written is always the
       * expression text.
       */
      override def getNativeDBString(terms: ImmutableList[_ <: ImmutableTerm], termConverter: JFunction[ImmutableTerm, String], termFactory: TermFactory): String =
        expression
    })
