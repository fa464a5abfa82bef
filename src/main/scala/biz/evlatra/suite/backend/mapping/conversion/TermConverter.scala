/*
 * Converts Ontop immutable terms from a mapping target into the mapped term model: constants,
 * dictionaries, columns and templates for IRIs, blank nodes and literals. convertTerm is the entry
 * point. It simplifies the term, picks a case by its shape, and hands literal columns and CONCAT
 * expressions to convertLiteral, literalTemplateOf and buildLiteralTemplate. Every variable goes
 * through columnName, which reads it with the source ID factory and renders it with the target
 * one. Placeholder names for IRI templates live in a per-instance cache keyed by the template
 * string, so a template gets the same names across calls.
 */
package biz.evlatra.suite.backend.mapping.conversion

import java.util.concurrent.atomic.AtomicInteger

import biz.evlatra.suite.backend.mapping.TermType
import biz.evlatra.suite.backend.mapping.ontopic._
import it.unibz.inf.ontop.dbschema.{QuotedID, QuotedIDFactory}
import it.unibz.inf.ontop.model.`type`.RDFDatatype
import it.unibz.inf.ontop.model.term.functionsymbol.RDFTermFunctionSymbol
import it.unibz.inf.ontop.model.term.functionsymbol.db.{DBConcatFunctionSymbol, DBTypeConversionFunctionSymbol, ObjectStringTemplateFunctionSymbol}
import it.unibz.inf.ontop.model.term._
import it.unibz.inf.ontop.model.`type`.ObjectRDFType
import it.unibz.inf.ontop.model.vocabulary.RDFS

import scala.collection.JavaConverters._
import scala.collection.mutable

class TermConverter(sourceIdFactory: QuotedIDFactory, targetIdFactory: QuotedIDFactory) {

  /**
   * Holds the placeholder names built on the first conversion of each IRI template; later terms
   * with the same template reuse those names and only rebind them to their own columns.
   */
  private val templateCache: mutable.Map[String, Seq[String]] = mutable.Map()

  /**
   * Simplifying first lets folded expressions reach the constant cases. With dictionary elements,
   * every DB constant maps to a one-element list holding this term's value, e.g. constants A and B
   * with value v give Map(A -> List(v), B -> List(v)).
   */
  def convertTerm(term: ImmutableTerm, dictionaryDBElements: Option[DictionaryDBElements]): TermTyped = term.simplify() match {
    case term1: ObjectConstant =>
      val valueType = term1 match {
        case _: BNode => TermType.bNode
        case _: IRIConstant => TermType.iri
      }
      dictionaryDBElements.map(dictionary =>
        IriOrBNodeDictionary(dictionary.dbColumn, dictionary.dbConstants.map((_, List(term1.getValue))).toMap, valueType)
      ).getOrElse(
        IriOrBNodeConstant(term1.getValue, valueType)
      )
    case term1: RDFLiteralConstant =>
      // A literal constant always gets its datatype IRI; it gets a language tag only when its
      // datatype carries one.
      val datatypeTag = Some(term1.getType.getIRI.getIRIString)
      val languageTag = languageTagOption(term1.getType)
      dictionaryDBElements.map(dictionary =>
        LiteralDictionary(dictionary.dbColumn, datatypeTag, languageTag, dictionary.dbConstants.map((_, List(term1.getValue))).toMap, TermType.literal)
      ).getOrElse(
        LiteralConstant(term1.getValue, datatypeTag, languageTag, TermType.literal)
      )
    case term1: ImmutableFunctionalTerm =>
      term1.getFunctionSymbol match {
        // An RDF term function holds the lexical value at argument 0 and the term type at argument
        // 1; a type that is not a constant falls through to a literal with no datatype.
        case _: RDFTermFunctionSymbol =>
          val colTerm = term1.getTerm(0)
          term1.getTerm(1) match {
            case typeTerm: RDFTermTypeConstant =>
              typeTerm.getRDFTermType match {
                case termType: ObjectRDFType =>
                  val valueType = if (termType.isBlankNode) TermType.bNode else TermType.iri
                  // Casts are stripped so that a cast column still counts as a plain column.
                  DBTypeConversionFunctionSymbol.uncast(colTerm) match {
                    case variable: Variable =>
                      IriOrBNodeColumn(columnName(variable), valueType)
                    case term2: ImmutableFunctionalTerm =>
                      term2.getFunctionSymbol match {
                        case f: ObjectStringTemplateFunctionSymbol =>
                          // Getting terms
                          val innerTerms = term2.getTerms.asScala.map(toVariable)
                          // Attribute names used in the template, cached per template
                          val templateSuffixes = {
                            val template = f.getTemplate
                            templateCache.getOrElseUpdate(template, {
                              val names = mutable.Set[String]()
                              // Each placeholder is the attribute name of the variable at that
                              // position; a repeated name gets the first free numeric suffix from
                              // 1, e.g. names id, id1, id become id, id1, id2.
                              innerTerms
                                .map(_.getName)
                                // Getting attribute names out
                                .map(sourceIdFactory.createAttributeID)
                                .map(_.getName)
                                // Removing duplicate names
                                .map { name =>
                                  if (names.add(name)) name
                                  else {
                                    // Index for duplicate attribute names
                                    // Starting with 1
                                    val duplicateIndex = new AtomicInteger(1)
                                    var nextName = name + duplicateIndex.getAndIncrement()
                                    while (names.contains(nextName)) nextName = name + duplicateIndex.getAndIncrement()
                                    names.add(nextName)
                                    nextName
                                  }
                                }
                            })
                          }
                          // Mapping attribute names to target column names
                          val templateSuffixesMap = templateSuffixes.zip(innerTerms.map(columnName)).toMap
                          // Here we convert `Seq(suffix1, suffix2)` to `Seq({suffix1}, {suffix2})`
                          val wordsForTemplate = templateSuffixes.map("{" + _ + "}")
                          IriOrBNodeTemplate(
                            template = f.getTemplateComponents.asScala
                              .map { component =>
                                // Column references become the placeholder at their argument index
                                // and text parts are kept, so text person/ then two references to
                                // variables both read as id yields person/{id}/{id1}.
                                if (component.isColumnNameReference) wordsForTemplate(component.getIndex)
                                else component.getComponent
                              }
                              .mkString,
                            bindings = templateSuffixesMap,
                            termType = valueType
                          )
                        case _ => throw new RuntimeException("Unexpected functional term for an IRI/bnode: " + term2)
                      }
                  }
                // rdfs:Literal is turned into None, so the literal carries no explicit datatype.
                case datatype: RDFDatatype => convertLiteral(colTerm, Some(datatype).filter(_.getIRI != RDFS.LITERAL))
              }
            case _ => convertLiteral(colTerm, None)
          }
        case _ => throw new RuntimeException("Unexpected functional term in the target atom: " + term1)
      }
  }

  /**
   * Throws for any argument that is still not a variable once casts are removed.
   */
  private def toVariable(term: ImmutableTerm): Variable = DBTypeConversionFunctionSymbol.uncast(term) match {
    case v: Variable => v
    case _ => throw new RuntimeException("Templates were expected to be populated with variables, not " + term)
  }

  private def languageTagOption(datatype: RDFDatatype): Option[String] = {
    val languageTag = datatype.getLanguageTag
    if (languageTag.isPresent) Some(languageTag.get.getFullString)
    else None
  }

  private def convertLiteral(col: ImmutableTerm, maybeType: Option[RDFDatatype]): MappedTerm = {
    DBTypeConversionFunctionSymbol.uncast(col) match {
      case variable: Variable =>
        LiteralColumn(
          columnName(variable),
          maybeType.map(_.getIRI.getIRIString),
          maybeType.flatMap(languageTagOption),
          TermType.literal
        )
      case fun: ImmutableFunctionalTerm =>
        literalTemplateOf(fun, maybeType)
    }
  }

  private def literalTemplateOf(term: ImmutableFunctionalTerm, maybeType: Option[RDFDatatype]): LiteralTemplate = {
    val colTerms: Seq[ImmutableTerm] = term match {
      case fun: ImmutableFunctionalTerm =>
        fun.getFunctionSymbol match {
          // Only CONCAT is accepted; its arguments become the template parts in order.
          case _: DBConcatFunctionSymbol => fun.getTerms.asScala
          case _ => throw new RuntimeException("Unexpected functional term for a literal template: " + term)
        }
    }
    buildLiteralTemplate(colTerms, maybeType)
  }

  private def buildLiteralTemplate(colTerms: Seq[ImmutableTerm], maybeType: Option[RDFDatatype]): LiteralTemplate =
    LiteralTemplate(
      template = colTerms.map {
        // Backslashes are escaped before braces so the backslashes added for braces are not
        // doubled, e.g. text a{b becomes a\{b.
        case ct: NonNullConstant => ct.getValue
          .replaceAllLiterally("\\", "\\\\")
          .replaceAllLiterally("{", "\\{")
          .replaceAllLiterally("}", "\\}")
        // Any non-constant part must be a variable, so CONCAT(first, " ", last) gives {first}
        // {last} with the rendered column names.
        case ct => "{" + columnName(toVariable(ct)) + "}"
      }.mkString,
      datatype = maybeType.map(_.getIRI.getIRIString),
      language = maybeType.flatMap(languageTagOption),
      termType = TermType.literal
    )

  private def columnName(variable: Variable): String = {
    // The variable name is read by the source factory's rules and then re-rendered as SQL by the
    // target factory, so the two dialects may quote the same column differently.
    val columnId: QuotedID = sourceIdFactory.createAttributeID(variable.getName)
    val columnName: String = columnId.getName
    targetIdFactory.createAttributeID(columnName).getSQLRendering
  }

}
