/*
 * Resolves the single input of a boolean condition to an Ontop term, asynchronously, by
 * dispatching on the kind of ConditionInput to the SecondaryTransformer helpers it inherits. It
 * also turns a constant operand into a DB constant. A concrete condition implements transform from
 * Condition and calls these two methods to obtain its operands.
 */
package biz.evlatra.suite.backend.view.conversion

import it.unibz.inf.ontop.model.`type`.{DBTermType, DBTypeFactory}
import it.unibz.inf.ontop.model.term.{DBConstant, ImmutableTerm, TermFactory}

import scala.concurrent.{ExecutionContext, Future}

/**
 * A condition over one input; as a step it gives its boolean value.
 */
trait BooleanConditionConverter extends SecondaryTransformer with Condition {

  def transformBooleanInput(name: String, term: ImmutableTerm, alias: String, columns: Seq[OntopicAddedColumn], termFactory: TermFactory, input: ConditionInput)
                           (implicit context: ExecutionContext, conversionContext: ConversionContext): Future[ImmutableTerm] = input match {
    case InputArgument => transformInputArgument(name, term, alias, columns)
    case Column(column) => transformColumn(name, alias, columns, termFactory, column)
    case SecondaryColumn(inputColumn, transformations) => transformSecondaryColumn(name, term, alias, columns, termFactory, inputColumn, transformations)
    // Any other input kind, a Constant included, fails the returned future instead of throwing.
    case _ => Future.failed(new IllegalArgumentException(s"Wrong input for condition: $input"))
  }

  // The constant takes the DB type of the term it is compared with.
  def transformBooleanSubstring(termFactory: TermFactory, dbTypeFactory: DBTypeFactory, substring: ConditionInput, dbType: DBTermType): DBConstant = substring match {
    case Constant(value, _) => termFactory.getDBConstant(value, dbType)
    // Only a constant is accepted here; anything else throws at once rather than failing a future.
    case _ => throw new IllegalArgumentException(s"Wrong substring for condition: $substring")
  }
}
