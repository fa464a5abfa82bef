/*
 * Builds a null-rejecting string concatenation term from an ordered list of inputs. Each input
 * becomes a DB term, and every non-constant term is cast to the DB string type. All inputs resolve
 * concurrently through Future.sequence, then they are joined in their given order.
 */
package biz.evlatra.suite.backend.view.conversion

import com.google.common.collect.ImmutableList
import it.unibz.inf.ontop.model.term._

import scala.concurrent.{ExecutionContext, Future}

case class Concat(arguments: Seq[ConditionInput]) extends ColumnTransformation with SecondaryTransformer { // Any value, not necessary boolean
    override def transform(tableName: String, term: ImmutableTerm, alias: String, columns: Seq[OntopicAddedColumn])(implicit executionContext: ExecutionContext, conversionContext: ConversionContext): Future[ImmutableFunctionalTerm] = {
      val termFactory = conversionContext.getCoreSingletons.getTermFactory
      val dbTypeFactory = conversionContext.getCoreSingletons.getTypeFactory.getDBTypeFactory

      // Example: InputArgument, Constant("-", None) and Column("id") give concat(cast(input), '-',
      // cast(id)), and a null part makes the whole result null.
      Future.sequence(arguments.map {
          case InputArgument => transformInputArgument(tableName, term, alias, columns).map(termFactory.getDBCastFunctionalTerm(dbTypeFactory.getDBStringType, _))
          // Constants are already strings, so they are used without a cast and their data type is
          // ignored.
          case Constant(stringValue, _) => Future.successful(termFactory.getDBStringConstant(stringValue))
          case Column(columnValue) => transformColumn(tableName, alias, columns, termFactory, columnValue).map(termFactory.getDBCastFunctionalTerm(dbTypeFactory.getDBStringType, _))
          case SecondaryColumn(inputColumn, transformations) => transformSecondaryColumn(tableName, term, alias, columns, termFactory, inputColumn, transformations).map(termFactory.getDBCastFunctionalTerm(dbTypeFactory.getDBStringType, _))
          // This throws synchronously from transform while the inputs are mapped, rather than
          // failing the returned future.
          case _ => throw new IllegalArgumentException ("Wrong  input for concat")
        }).map(conditions => termFactory.getNullRejectingDBConcatFunctionalTerm(ImmutableList.copyOf(conditions.toArray)))
    }
  }
