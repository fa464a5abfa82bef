/*
 * Translates an Ontopic mapping into an R2RML mapping by turning each entry into zero or more
 * triples maps. Each term becomes a list of term maps, each tagged with a set of filter
 * conditions; dictionary terms fan out into one term map per listed value, filtered on the
 * dictionary column. Subject, graph and predicate-object alternatives are combined as cross
 * products that merge their conditions. Each resulting condition set is handed to
 * triplesMapBuilder to build the logical table of its triples map. All work is wrapped in futures
 * so that view translation can run asynchronously.
 */
package biz.evlatra.suite.backend.mapping.translation.ontopic2r2rml

import biz.evlatra.suite.backend.mapping.TermType
import biz.evlatra.suite.backend.mapping.ontopic._
import biz.evlatra.suite.backend.mapping.r2rml._
import biz.evlatra.suite.backend.spec.PrefixExpander

import scala.concurrent.{ExecutionContext, Future}

class Ontopic2R2rmlTranslator(
  triplesMapBuilder: ViewTranslator
) {

  /**
   * Entries are translated independently, and their triples-map lists are flattened in entry
   * order; the prefixes carry over unchanged.
   */
  def translate(mapping: OntopicMapping)(implicit ec: ExecutionContext): Future[R2RMLMapping] = {
    Future.sequence(mapping.entries.map {

      // A class given as a constant IRI goes straight into the subject map's class list, so this
      // entry yields triples maps with no predicate-object maps.
      case ClassEntry(_, source, subject, predicate: IriOrBNodeConstant, includedInDefaultGraph, graphs) =>
        translateEntry(source, subject, Option(predicate.value), None, mapping.prefixes, includedInDefaultGraph, graphs)

      // Any other class term (column, template or dictionary) is emitted instead as an rdf:type
      // predicate-object map, with no subject classes.
      case ClassEntry(_, source, subject, predicate, includedInDefaultGraph, graphs) =>
        translateEntry(source, subject, None,
          Option(translatePredicateObjectPair(rdfTypeConstant, predicate, mapping.prefixes)),
          mapping.prefixes,
          includedInDefaultGraph,
          graphs)

      case PredicateObjectEntry(_, source, subject, predicate, obj, includedInDefaultGraph, graphs) =>
        translateEntry(source, subject, None,
          Option(translatePredicateObjectPair(predicate, obj, mapping.prefixes)),
          mapping.prefixes,
          includedInDefaultGraph,
          graphs)

    }).map(_.flatten).map(R2RMLMapping(_, mapping.prefixes))
  }

  /**
   * Each predicate alternative is paired with each object alternative. For example, a constant
   * predicate and a two-value dictionary object give two maps, each carrying that dictionary's
   * filter.
   */
  private def translatePredicateObjectPair(predicate: PredicateTerm,
                                           obj: ObjectTerm,
                                           prefixes: Map[String, String])
                                          (implicit ec: ExecutionContext): Future[Seq[(Set[FilterCondition], PredicateObjectMap)]] = {
    combineFutures(
      translateTermMap(predicate, prefixes),
      translateTermMap(obj, prefixes)
    ) { (p, o) => PredicateObjectMap(p :: Nil, o :: Nil, Nil) }
  }

  /**
   * Constants, columns and templates give a single unconditioned term map. Dictionaries give one
   * constant per listed value, and an empty dictionary gives none, which empties every cross
   * product it joins.
   */
  private def translateTermMap(term: ObjectTerm,
                               prefixes: Map[String, String])
                              (implicit ec: ExecutionContext): Future[Seq[(Set[FilterCondition], TermMap)]] = term match {

    case IriOrBNodeConstant(value, _) =>
      singletonFuture(SimpleConstantValuedTermMap(R2RMLIriOrBNodeConstant(value)))

    case IriOrBNodeColumn(column, termType) =>
      singletonFuture(SimpleColumnValuedTermMap(column, Option(termType), None, None))

    // The template is rewritten by expandTemplate before use; wrapping termType in Option turns a
    // null term type into None.
    case IriOrBNodeTemplate(template, bindings, termType) =>
      singletonFuture(SimpleTemplateValuedTermMap(expandTemplate(template, bindings, prefixes), Option(termType), None, None))

    case IriOrBNodeDictionary(column, dictionary, _) =>
      translateDictionary(column, dictionary) { s =>
        SimpleConstantValuedTermMap(R2RMLIriOrBNodeConstant(s))
      }

    case LiteralConstant(value, datatype, language, _) =>
      singletonFuture(SimpleConstantValuedTermMap(
        R2RMLLiteralConstant(value, language, datatype)
      ))

    case LiteralColumn(value, datatype, language, termType) =>
      singletonFuture(SimpleColumnValuedTermMap(value, Option(termType), language, datatype))

    case LiteralTemplate(value, datatype, language, termType) =>
      singletonFuture(SimpleTemplateValuedTermMap(value, Option(termType), language, datatype))

    case LiteralDictionary(column, datatype, language, dictionary, _) =>
      translateDictionary(column, dictionary) { s =>
        SimpleConstantValuedTermMap(R2RMLLiteralConstant(s, language, datatype))
      }

  }

  private def translateEntry(source: Source,
                             subject: SubjectTerm,
                             typeValue: Option[String],
                             predicateObjects: Option[Future[Seq[(Set[FilterCondition], PredicateObjectMap)]]],
                             prefixes: Map[String, String],
                             includedInDefaultGraph: Boolean,
                             graphs: Option[Seq[PredicateTerm]]
                            )(implicit ec: ExecutionContext): Future[Seq[TriplesMap]] = {

    // Holds at most one class, present only for entries whose class is a constant.
    val classes = typeValue.toSeq

    // This is None when graphs is absent or empty. Otherwise it holds the listed graphs, plus
    // rr:defaultGraph when the entry also belongs to the default graph; for example, Some(Seq(g1))
    // with the flag set becomes Seq(g1, rr:defaultGraph).
    val graphsWithDefault =
      graphs.filter(_.nonEmpty).map { s =>
        if (includedInDefaultGraph) {
          s :+ defaultGraphConstant
        } else {
          s
        }
      }

    // Graph term maps are grouped by their filter conditions; one subject map is built per group
    val subjectMaps: Future[Seq[(Set[FilterCondition], SubjectMap)]] = Future.sequence(graphsWithDefault.toSeq.flatten.map { g =>
      translateTermMap(g, prefixes)
    }).map(_.flatten.groupBy { _._1 }.mapValues(_.map(_._2))).flatMap { m =>
      // With no graphs, a default-graph entry gets a plain subject map. An entry excluded from the
      // default graph ends up with an empty map and so produces no triples maps.
      if (includedInDefaultGraph && m.isEmpty) {
        translateSubject(subject, classes, Nil, prefixes)
      } else {
        // Each condition group becomes its own subject map carrying that group's graph maps, with
        // the group's conditions joined to any from the subject's dictionary.
        Future.sequence(m.toSeq.map { t =>
          translateSubject(subject, classes, t._2, prefixes).map(_.map {
            case (c, s) => (t._1 ++ c, s)
          })
        }).map(_.flatten)
      }
    }

    // With predicate-object maps, each subject alternative is crossed with each pair alternative.
    // The resulting tuple holds the subject map and the predicate-object map, and the merged
    // conditions select the logical table.
    predicateObjects.map { f: Future[Seq[(Set[FilterCondition], PredicateObjectMap)]] =>
      combineFutures(subjectMaps, f) { (_, _) }

    }.map(_.flatMap { s =>
      Future.sequence(s.map { case (h, pom) =>
        // The logical table is built from the source and the merged filter conditions of this
        // combination.
        triplesMapBuilder.translate(source, h).map { b =>
          TriplesMap(b, pom._1, pom._2 :: Nil)
        }
      })
    }).getOrElse {
      // Without predicate-object maps, as for constant class entries, each subject map becomes a
      // triples map with an empty predicate-object list.
      subjectMaps.flatMap { o =>
        Future.sequence(o.map { case (h, s) =>
          triplesMapBuilder.translate(source, h).map { b =>
            TriplesMap(b, s, Nil)
          }
        })
      }
    }

  }

  private def translateSubject(subject: SubjectTerm,
                               classes: Seq[String],
                               graphMaps: Seq[TermMap],
                               prefixes: Map[String, String])
                              (implicit ec: ExecutionContext): Future[Seq[(Set[FilterCondition], SubjectMap)]] = subject match {

    case IriOrBNodeConstant(value, _) =>
      singletonFuture(ConstantValuedSubjectMap(R2RMLIriOrBNodeConstant(value), classes, graphMaps))

    case IriOrBNodeColumn(column, termType) =>
      singletonFuture(ColumnValuedSubjectMap(column, classes, Option(termType), graphMaps))

    case IriOrBNodeTemplate(template, bindings, termType) =>
      singletonFuture(TemplateValuedSubjectMap(expandTemplate(template, bindings, prefixes), classes, Option(termType), graphMaps))

    case IriOrBNodeDictionary(column, dictionary, _) =>
      translateDictionary(column, dictionary) { s =>
        ConstantValuedSubjectMap(R2RMLIriOrBNodeConstant(s), classes, graphMaps)
      }

  }

  /**
   * Expands the template's prefix, then renames each placeholder {k} to {v} from bindings; for
   * example, binding id -> person_id turns {id} into {person_id}.
   */
  private def expandTemplate(s: String, bindings: Map[String, String], prefixes: Map[String, String]): String = {
    bindings.foldLeft(PrefixExpander.expandPrefix(s, prefixes)) { case (acc, (k, v)) =>
      acc.replace(wrapInBraces(k), wrapInBraces(v))
    }
  }

  private def wrapInBraces(s: String): String = "{%s}".format(s)

  // One term map per dictionary value, filtered on the column matching the dictionary key
  private def translateDictionary[A](column: String,
                                     dictionary: Map[String, Seq[String]])
                                    (f: String => A): Future[Seq[(Set[FilterCondition], A)]] = {
    // For example, column c with dictionary a -> [x, y] yields (Set(FilterCondition(c, a)), f(x))
    // and (Set(FilterCondition(c, a)), f(y)).
    val seq =
      dictionary.toSeq.flatMap { t =>
        t._2.map { s =>
          (Set(FilterCondition(column, t._1)), f(s))
        }
      }
    Future.successful(seq)
  }

  /**
   * Wraps one value, with no filter conditions, in an already completed future.
   */
  private def singletonFuture[A](o: A): Future[Seq[(Set[FilterCondition], A)]] = {
    Future.successful((Set.empty[FilterCondition], o) :: Nil)
  }

  // Cross product of both results, merging their filter conditions
  private def combineFutures[A, B, C, D](future: Future[Seq[(Set[A], B)]],
                                         future1: Future[Seq[(Set[A], C)]])
                                        (f: (B, C) => D)
                                        (implicit ec: ExecutionContext): Future[Seq[(Set[A], D)]] = {
    // If either result is empty, the product is empty. For example, ({a}, s) combined with ({b},
    // p) gives ({a, b}, f(s, p)).
    future.flatMap { seq =>
      future1.map { seq1 =>
        seq.flatMap { x =>
          seq1.map { y =>
            (x._1 ++ y._1, f(x._2, y._2))
          }
        }
      }
    }
  }

  /**
   * Predicate used when a class term is not a constant.
   */
  private val rdfTypeConstant = IriOrBNodeConstant("http://www.w3.org/1999/02/22-rdf-syntax-ns#type", TermType.iri)

  /**
   * Appended to the graph list of entries that are also included in the default graph.
   */
  private val defaultGraphConstant = IriOrBNodeConstant("http://www.w3.org/ns/r2rml#defaultGraph", TermType.iri)

}
