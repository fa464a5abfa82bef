/*
 * Builds a conditional database term from a condition transformer and two branch inputs, each
 * resolved to a term asynchronously. The condition future and both branch futures are all created
 * up front and then combined in a for-comprehension. A branch equal to the null constant turns the
 * result into an if-else-null form instead of a full if-then-else.
 */
package biz.evlatra.suite.backend.view.conversion

import it.unibz.inf.ontop.model.term.ImmutableTerm

import scala.concurrent.{ ExecutionContext, Future }

case class IfThenElse(`if`: Transformer, `then`: ConditionInput, `else`: ConditionInput) extends ColumnTransformation with SecondaryTransformer {
  def transform(tableName: String,
                term: ImmutableTerm,
                alias: String,
                path: Seq[OntopicAddedColumn])(
                  implicit context: ExecutionContext, conversionContext: ConversionContext) = {
    val termFactory = conversionContext.getCoreSingletons.getTermFactory
    import termFactory._
    val dbTypeFactory = conversionContext.getCoreSingletons.getTypeFactory.getDBTypeFactory
    // Started before the branches are matched, so the condition and branch futures exist side by
    // side rather than one waiting on the other.
    val expressionFuture = `if`.transform(tableName, term, alias, path)
    val thenFuture = `then` match {
      case InputArgument ⇒ transformInputArgument(tableName, term, alias, path)
      case Constant(constantValue, dataType) ⇒
        dataType match {
          // A constant needs a cast type to become a typed database constant; without one, the
          // exception is thrown directly from transform, not returned as a failed future.
          case Some(value) => Future.successful(getDBConstant(constantValue, transformCastTypeToOntopType(value, dbTypeFactory)))
          case None => throw new IllegalArgumentException(s"Missing type for constant in then condition $constantValue")
        }
      case Column(value) ⇒ transformColumn(tableName, alias, path, termFactory, value)
      case SecondaryColumn(value, transformations) ⇒ transformSecondaryColumn(tableName, term, alias, path, termFactory, value, transformations)
      case NullValue => Future.successful(getNullConstant)
      case _ ⇒ throw new IllegalArgumentException(s"Wrong value for then condition")
    }
    val elseFuture = `else` match {
      case InputArgument ⇒ transformInputArgument(tableName, term, alias, path)
      case Constant(constantValue, dataType) ⇒
        dataType match {
          case Some(value) => Future.successful(getDBConstant(constantValue, transformCastTypeToOntopType(value, dbTypeFactory)))
          case None => throw new IllegalArgumentException(s"Missing cast type for constant in else condition $constantValue")
        }
      case Column(value) ⇒ transformColumn(tableName, alias, path, termFactory, value)
      case SecondaryColumn(value, transformations) ⇒ transformSecondaryColumn(tableName, term, alias, path, termFactory, value, transformations)
      case NullValue => Future.successful(getNullConstant)
      case _ ⇒ throw new IllegalArgumentException(s"Wrong value for else condition")
    }
    for {
      expression <- expressionFuture
      thenTerm <- thenFuture
      elseTerm ← elseFuture
    } yield {
      // a null branch is expressed as IF_ELSE_NULL on the (possibly negated) condition
      if (thenTerm == getNullConstant) {
        // For example, then = NullValue and else = Column c gives IF_ELSE_NULL(NOT cond, c), which
        // is null when the condition holds and c otherwise. If both branches are null, this case
        // is taken.
        getIfElseNull(getDBNot(expression), elseTerm)
      } else if (elseTerm == getNullConstant) {
        getIfElseNull(expression, thenTerm)
      } else {
        getIfThenElse(expression, thenTerm, elseTerm)
      }
    }
  }
}
