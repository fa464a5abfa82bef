/*
 * Converts an Ontop SQL-to-RDF mapping into the entries, templates, lenses, prefix map and class
 * and property IRI sets of a MappingConversionResult. convertTriplesMap turns each target atom
 * into a ClassEntry or PredicateObjectEntry. For each atom it asks the lens provider for a lens
 * assignment, may rename the atom's variables with renameAtom, and converts each position with the
 * term resolver. convertAsync then merges entries that differ only in a dictionary subject or
 * class/object, collects templates and lenses, and stores the result. Later calls return that
 * stored result instead of converting again.
 */
package biz.evlatra.suite.backend.mapping.conversion

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import scala.collection.JavaConverters._

import biz.evlatra.suite.backend.mapping.TermType
import biz.evlatra.suite.backend.mapping.ontopic._
import biz.evlatra.suite.backend.utils.SubstitutionUtils
import com.google.common.collect.ImmutableList
import com.google.inject.Injector
import it.unibz.inf.ontop.dbschema.impl.RawQuotedIDFactory
import it.unibz.inf.ontop.dbschema.{MetadataLookup, QuotedID, QuotedIDFactory}
import it.unibz.inf.ontop.exception.InvalidQueryException
import it.unibz.inf.ontop.model.atom.AtomFactory
import it.unibz.inf.ontop.model.term.{RDFConstant, TermFactory, Variable}
import it.unibz.inf.ontop.model.vocabulary.RDF
import it.unibz.inf.ontop.spec.mapping.TargetAtom
import it.unibz.inf.ontop.spec.mapping.TargetAtomFactory
import it.unibz.inf.ontop.spec.mapping.pp.SQLPPMapping
import it.unibz.inf.ontop.spec.mapping.pp.SQLPPTriplesMap
import it.unibz.inf.ontop.substitution.SubstitutionFactory

import scala.concurrent.{ExecutionContext, Future}

/**
 * The lens schema is split on dots into attribute IDs for the lens provider, and the lookup
 * supplies the quoted ID factory. The injector supplies the Ontop factories that renameAtom needs.
 */
final class SQLPPMappingConverter(
          lensSchema: String,
          sqlMapping: SQLPPMapping,
          lookup: MetadataLookup,
          injector: Injector) {

  /**
   * Turns variable names into IDs, so renameAtom can match them against the keys of a lens
   * renaming.
   */
  private val quotedIdFactory: QuotedIDFactory = lookup.getQuotedIDFactory
  /**
   * Renders renamed IDs without extra quoting; the result becomes the new variable names in
   * renameAtom.
   */
  private val rawIdFactory = new RawQuotedIDFactory(quotedIdFactory)
  /**
   * Used for the lens schema parts and for the SQL rendering of template bindings in templateOf.
   */
  private val attributeIdFactory = new it.unibz.inf.ontop.dbschema.impl.AlwaysQuotedIDFactory()

  /**
   * Each dot-separated part of lensSchema becomes one attribute ID.
   */
  private val lensProvider: LensAssigner = new OntopicLensMapper(lensSchema.split('.').map(attributeIdFactory.createAttributeID), lookup, attributeIdFactory, injector)

  private val termResolver = new TermConverter(quotedIdFactory, attributeIdFactory)

  /**
   * These four factories are only used by renameAtom, to rebuild a target atom after its variables
   * are renamed.
   */
  private val substitutionFactory: SubstitutionFactory = injector.getInstance(classOf[SubstitutionFactory])
  private val termFactory: TermFactory = injector.getInstance(classOf[TermFactory])
  private val atomFactory: AtomFactory = injector.getInstance(classOf[AtomFactory])
  private val targetAtomFactory: TargetAtomFactory = injector.getInstance(classOf[TargetAtomFactory])

  /**
   * Stays null until the first conversion finishes, then holds the result that every later call
   * returns.
   */
  private var cachedResult: MappingConversionResult = null

  /**
   * Runs the whole conversion inside a Future on the given context, so any exception from
   * convertTriplesMap fails that Future.
   */
  def convertAsync()(implicit context: ExecutionContext): Future[MappingConversionResult] = Future {
    if (cachedResult == null) {
      val triples: Seq[MappingEntry] = sqlMapping.getTripleMaps.asScala.flatMap(convertTriplesMap)
      // Entries are grouped by the position of their dictionary term (0: subject, 2: class or object)
      // and the entries of each group sharing everything but that term get their dictionaries merged
      val mergedEntries: Seq[MappingEntry] = triples
        .map { entry =>
          (entry, if (entry.subject.isInstanceOf[DictionaryTerm]) Some(0) else entry match {
            // The subject is tested first, so an entry whose subject and class are both
            // dictionaries is grouped under position 0 only.
            case classEntry: ClassEntry => if (classEntry.class_.isInstanceOf[DictionaryTerm]) Some(2) else None
            case predicateObjectEntry: PredicateObjectEntry => if (predicateObjectEntry.`object`.isInstanceOf[DictionaryTerm]) Some(2) else None
          })
        }
        .groupBy(_._2)
        .map(t => (t._1, t._2.map(_._1)))
        .flatMap { t =>
          // Entries with no dictionary term fall into the None group and come back unchanged
          // through getOrElse.
          t._1.map { position =>
            val classEntries = t._2.filter(_.isInstanceOf[ClassEntry]).map(_.asInstanceOf[ClassEntry])
            val mergedClassEntries: Seq[ClassEntry] =
              // With fewer than two entries there is nothing to merge, so the entry keeps its id.
              if (classEntries.size < 2) {
                classEntries
              } else position match {
                // The id and subject are nulled in the grouping key, so entries that are equal in
                // everything else and share the dictionary's column and term type form one group.
                // Example: two entries with the same source and class whose subject dictionaries
                // on one column map "a" to [x] and [y] become one entry with "a" → [x, y] under a
                // fresh UUID.
                case 0 => classEntries
                  .map(e => (ClassEntry(null, e.source, null, e.class_, e.isIncludedInDefaultGraph, e.graphs), e.subject.asInstanceOf[DictionaryTerm]))
                  .groupBy(p => (p._1, p._2.column, p._2.termType))
                  .map(group => ClassEntry(
                    UUID.randomUUID.toString,
                    group._1._1.source,
                    mergeDictionaryTerms(group._2.map(_._2)).asInstanceOf[SubjectTerm],
                    group._1._1.class_,
                    group._1._1.isIncludedInDefaultGraph,
                    group._1._1.graphs))
                  .toSeq
                // Same merge, but here the subject is kept in the key and the class dictionaries
                // are combined.
                case 2 => classEntries
                  .map(e => (ClassEntry(null, e.source, e.subject, null, e.isIncludedInDefaultGraph, e.graphs), e.class_.asInstanceOf[DictionaryTerm]))
                  .groupBy(p => (p._1, p._2.column, p._2.termType))
                  .map(group => ClassEntry(
                    UUID.randomUUID.toString,
                    group._1._1.source,
                    group._1._1.subject,
                    mergeDictionaryTerms(group._2.map(_._2)).asInstanceOf[IriOrBNodeTerm],
                    group._1._1.isIncludedInDefaultGraph,
                    group._1._1.graphs))
                  .toSeq
              }
            val predicateObjectEntries = t._2.filter(_.isInstanceOf[PredicateObjectEntry]).map(_.asInstanceOf[PredicateObjectEntry])
            val mergedPredicateObjectEntries: Seq[PredicateObjectEntry] =
              if (predicateObjectEntries.size < 2) {
                predicateObjectEntries
              } else position match {
                // Predicate and object stay in the key, so only the subject dictionaries of
                // otherwise equal entries are combined.
                case 0 => predicateObjectEntries
                  .map(e => (PredicateObjectEntry(null, e.source, null, e.predicate, e.`object`, e.isIncludedInDefaultGraph, e.graphs), e.subject.asInstanceOf[DictionaryTerm]))
                  .groupBy(p => (p._1, p._2.column, p._2.termType))
                  .map(group => PredicateObjectEntry(
                    UUID.randomUUID.toString,
                    group._1._1.source,
                    mergeDictionaryTerms(group._2.map(_._2)).asInstanceOf[SubjectTerm],
                    group._1._1.predicate,
                    group._1._1.`object`,
                    group._1._1.isIncludedInDefaultGraph,
                    group._1._1.graphs))
                  .toSeq
                // Subject and predicate stay in the key, and the object dictionaries are combined.
                case 2 => predicateObjectEntries
                  .map(e => (PredicateObjectEntry(null, e.source, e.subject, e.predicate, null, e.isIncludedInDefaultGraph, e.graphs), e.`object`.asInstanceOf[DictionaryTerm]))
                  .groupBy(p => (p._1, p._2.column, p._2.termType))
                  .map(group => PredicateObjectEntry(
                    UUID.randomUUID.toString,
                    group._1._1.source,
                    group._1._1.subject,
                    group._1._1.predicate,
                    mergeDictionaryTerms(group._2.map(_._2)).asInstanceOf[ObjectTerm],
                    group._1._1.isIncludedInDefaultGraph,
                    group._1._1.graphs))
                  .toSeq
              }
            // The merged class and predicate-object entries are joined per group. Because groupBy
            // builds maps, the final order does not follow the input order.
            mergedClassEntries ++ mergedPredicateObjectEntries
          }.getOrElse(t._2)
        }
        .toSeq
      // Templates come from each subject and from predicate-object objects, since class entries
      // never hold a template class. distinct drops any template shared by several entries.
      val templates = mergedEntries.flatMap { entry =>
        val subjectTemplate = templateOf(entry.subject)
        val objectTemplate = entry match {
          case predicateObjectEntry: PredicateObjectEntry => templateOf(predicateObjectEntry.`object`)
          case _ => None
        }
        subjectTemplate.toSeq ++ objectTemplate.toSeq
      }.distinct
      // Lenses are read only after every assignLens call made while converting the triples maps.
      val lenses = lensProvider.lenses()
      // The class IRI set comes from class terms and the property IRI set from predicates. Both
      // use iriStrings, so blank nodes, columns and templates add nothing.
      cachedResult = MappingConversionResult(
        ExtractedOntopicMapping(mergedEntries, templates),
        OntopicLenses(lenses),
        prefixMapWithBaseName(),
        mergedEntries.filter(_.isInstanceOf[ClassEntry]).map(_.asInstanceOf[ClassEntry]).flatMap(e => iriStrings(e.class_)).toSet,
        mergedEntries.filter(_.isInstanceOf[PredicateObjectEntry]).map(_.asInstanceOf[PredicateObjectEntry]).flatMap(e => iriStrings(e.predicate)).toSet
      )
    }
    cachedResult
  }

  /**
   * Only IRI or blank-node templates yield a template. Each binding keeps its name and is paired
   * with the always-quoted SQL rendering of that name.
   */
  private def templateOf(e: OntopicTerm): Option[OntopicTemplate] =
    e match {
      case IriOrBNodeTemplate(template, bindings, termType) => Some(OntopicTemplate(
        template = template,
        bindings = bindings.map(t => (t._1, attributeIdFactory.createAttributeID(t._1).getSQLRendering)),
        termType = termType
      ))
      case _ => None
    }

  /**
   * Each target atom of the map becomes one entry. Every failure is rethrown with the map's
   * provenance text added.
   */
  private def convertTriplesMap(map: SQLPPTriplesMap): Seq[MappingEntry] = {
    try {
      val sql = map.getSourceQuery.getSQL
      map.getTargetAtoms.asScala
        .map { atom =>
          val projectionAtom = atom.getProjectionAtom
          val substitution = atom.getSubstitution
          // Position of the first constant term among the candidate positions (subject, then object)
          val constantPosition = Seq(0, 2)
            .flatMap(i => Option(substitution.get(projectionAtom.getTerm(i)))
              .flatMap(term => (term match {
                // Only an RDFConstant counts. A projection variable without a substitution entry
                // gives null, which Option turns into no match. Example: variable subject and
                // constant object give Some(2).
                case c: RDFConstant => Some(c)
                case _ => None
              }).map(_ => i)))
            .headOption
          // The lens choice depends on the source SQL and on whether any constant was found.
          val assignment = lensProvider.assignLens(sql, constantPosition.isDefined)
          // When the assignment carries a renaming, the atom's variables are renamed before their
          // terms are read.
          val renamedAtom = assignment.renaming
            .map(m => renameAtom(atom, m))
            .getOrElse(atom)
          val source = RelationSource(assignment.relationId.map(_.getSQLRendering), Option.empty)
          // Dictionary database elements are passed only when the constant sits at the subject;
          // otherwise the subject is converted without them.
          val s: SubjectTerm = termResolver.convertTerm(renamedAtom.getSubstitutedTerm(0), if (constantPosition.contains(0)) assignment.dictionaryDBElements else Option.empty) match {
            case r: SubjectTerm => r
            case _ => throw new RuntimeException("Not suitable for a subject term: " + renamedAtom.getSubstitutedTerm(0))
          }
          // A predicate equal to rdf:type yields None, which later makes this a class entry. A
          // blank-node predicate is rejected, and a non-constant one raises MetaPropertyException.
          val p: Option[IriOrBNodeConstant] = {
            val constant = termResolver.convertTerm(renamedAtom.getSubstitutedTerm(1), Option.empty)
            constant match {
              case g: IriOrBNodeConstant => {
                if (g.termType.equals(TermType.bNode)) {
                  throw new RuntimeException("Blank nodes are not accepted as property IRIs")
                }
                if (!g.value.equals(RDF.TYPE.getIRIString)) {
                  Some(g)
                } else {
                  None
                }
              }
              case _ => throw new MetaPropertyException()
            }
          }
          val g: Option[IriOrBNodeTerm] =
            // A graph term is read only when the projection atom has at least four arguments. A
            // dictionary graph is rejected.
            if (renamedAtom.getProjectionAtom.getArity >= 4) termResolver.convertTerm(renamedAtom.getSubstitutedTerm(3), if (constantPosition.contains(3)) assignment.dictionaryDBElements else Option.empty) match {
              case t: IriOrBNodeDictionary => throw new RuntimeException("Dictionaries are not yet supported for named graphs")
              case g: IriOrBNodeTerm => Some(g)
              case _ => throw new RuntimeException("Not suitable for a named graph term: " + renamedAtom.getSubstitutedTerm(3))
            }
            else None
          val entryId = UUID.randomUUID.toString
          // An entry without a named graph gets an empty graph list and is marked as part of the
          // default graph.
          val graphs = g.map(List(_)).orElse(Some(Nil))
          p match {
            case Some(iri) =>
              // The object gets dictionary elements only when the constant was found at position
              // 2.
              val oDatabaseColumn = if (constantPosition.contains(2)) assignment.dictionaryDBElements else Option.empty
              termResolver.convertTerm(renamedAtom.getSubstitutedTerm(2), oDatabaseColumn) match {
                case o: ObjectTerm => PredicateObjectEntry(
                  entryId,
                  source,
                  s,
                  iri,
                  o,
                  g.isEmpty,
                  graphs
                )
                case _ => throw new RuntimeException("Not suitable for an object term: " + renamedAtom.getSubstitutedTerm(2))
              }
            // For rdf:type the object position holds the class. Templates and columns are refused
            // below, so the class that is kept is not a template or a column.
            case None =>
              val oDatabaseColumn = if (constantPosition.contains(2)) assignment.dictionaryDBElements else Option.empty
              val cs = termResolver.convertTerm(renamedAtom.getSubstitutedTerm(2), oDatabaseColumn)
              val c = cs match {
                case c: IriOrBNodeTerm => c
                case _ => throw new RuntimeException("Not suitable for a class term: " + renamedAtom.getSubstitutedTerm(2))
              }
              // Only constant classes are supported
              if (c.isInstanceOf[IriOrBNodeTemplate]) {
                throw new MetaClassException()
              }
              if (c.isInstanceOf[IriOrBNodeColumn]) {
                throw new MetaClassException()
              }
              ClassEntry(
                entryId,
                source,
                s,
                c,
                g.isEmpty,
                graphs
              )
          }
        }
    } catch {
      // The specific cases come before the general Exception case, so they keep their own
      // exception types. Any other failure is rewrapped as a plain Exception with the provenance
      // appended.
      case ex: MetaPropertyException => throw new NotSupportedMappingPatternException("Mapping entries with a non-constant property are currently not supported\n" + map.getTriplesMapProvenance.getProvenanceInfo)
      case ex: MetaClassException => throw new NotSupportedMappingPatternException("Mapping entries with a non-constant class are currently not supported\n[" + map.getTriplesMapProvenance.getProvenanceInfo + "]")
      case ex: InvalidQueryException => throw new InvalidInputException(ex.getMessage + "\nMapping entry:\n[" + map.getTriplesMapProvenance.getProvenanceInfo + "]")
      case ex: Exception => throw new Exception(ex.getMessage + "\nMapping entry:\n[" + map.getTriplesMapProvenance.getProvenanceInfo + "]")
    }
  }

  /**
   * Every variable of the substituted terms and the projection atom is keyed by its quoted
   * attribute ID. Renaming entries whose source matches no variable are dropped. The others map
   * the variable to a new variable named by the raw rendering of the target ID, and that map is
   * applied to both the projection arguments and the substitution.
   */
  private def renameAtom(atom: TargetAtom, map: Map[QuotedID, QuotedID]): TargetAtom = {
    val nonupdatedNames: Map[QuotedID, Variable] =
      (atom.getSubstitutedTerms.asScala.flatMap(t => t.getVariableStream.iterator().asScala.toSeq) ++
      atom.getProjectionAtom.getVariables.asScala)
        .map(v => (quotedIdFactory.createAttributeID(v.getName), v))
        .toMap
    val newNamesSubstitution = SubstitutionUtils.fromEntries[Variable](
      substitutionFactory,
      map
        .filter(t => nonupdatedNames.contains(t._1))
        .map(t => (nonupdatedNames(t._1), termFactory.getVariable(rawIdFactory.createAttributeID(t._2.getName).getSQLRendering))).asJava
    ).injective
    targetAtomFactory.getTargetAtom(
      atomFactory.getDistinctVariableOnlyDataAtom(
        atom.getProjectionAtom.getPredicate,
        ImmutableList.copyOf(atom.getProjectionAtom.getArguments.asScala.map(v => substitutionFactory.apply(newNamesSubstitution, v)).toIterable.asJava)
      ),
      substitutionFactory.rename(newNamesSubstitution, atom.getSubstitution)
    )
  }

  /**
   * Callers pass groupBy groups, which are never empty. The fold first merges the head with
   * itself, which does no harm because mergeDictionaries removes duplicate values.
   */
  private def mergeDictionaryTerms(seq: Seq[DictionaryTerm]): DictionaryTerm = {
    if (seq.size < 2) {
      seq.head
    } else {
      seq.foldLeft(seq.head)((a1, a2) => mergeDictionaryPair(a1, a2))
    }
  }

  /**
   * Column, term type, datatype and language are taken from a1, and only the dictionaries of both
   * terms are combined.
   */
  private def mergeDictionaryPair(a1: DictionaryTerm, a2: DictionaryTerm): DictionaryTerm = a1 match {
    case a1: IriOrBNodeDictionary => IriOrBNodeDictionary(a1.column, mergeDictionaries(a1.dictionary, a2.dictionary), a1.termType)
    case a1: LiteralDictionary => LiteralDictionary(a1.column, a1.datatype, a1.language, mergeDictionaries(a1.dictionary, a2.dictionary), a1.termType)
  }

  /**
   * Values for the same key are concatenated, and distinct keeps the first-seen order. Example: {k
   * → [a, b]} and {k → [b, c], m → [d]} give {k → [a, b, c], m → [d]}.
   */
  private def mergeDictionaries(map: Map[String, Seq[String]], map1: Map[String, Seq[String]]): Map[String, Seq[String]] =
    (map.toSeq ++ map1.toSeq)
      .groupBy(_._1)
      .map(t => (t._1, t._2.flatMap(_._2).distinct))

  /**
   * Only IRI-typed constants and IRI-typed dictionaries contribute. A dictionary contributes every
   * value of every key.
   */
  private def iriStrings(g: IriOrBNodeTerm): Iterable[String] = g match {
    case constant: IriOrBNodeConstant => if (constant.termType.equals(TermType.iri)) List(constant.value) else List()
    case _: IriOrBNodeColumn => List()
    case _: IriOrBNodeTemplate => List()
    case IriOrBNodeDictionary(_, dictionary, termType) => if (termType.equals(TermType.iri)) dictionary.values.flatten else List()
  }

  /**
   * Trailing colons are stripped from the prefixes. An empty prefix is renamed to the first free
   * name among "base", "base1", "base2", and so on. Example: if "", "base" and "base1" are all
   * used, ref goes from "base" to "base1" to "base2", which is free, so the empty prefix becomes
   * "base2".
   */
  private def prefixMapWithBaseName(): Map[String, String] = {
    val map = sqlMapping.getPrefixManager.getPrefixMap.asScala.toMap.map(t => (t._1.stripSuffix(":"), t._2))
    val set = map.keySet
    if (set.contains("")) {
      var ref = "base"
      val integer = new AtomicInteger(1)
      while (set.contains(ref)) {
        ref = "base" + integer.getAndIncrement()
      }
      map.map(t => (if (t._1.isEmpty) ref else t._1, t._2))
    } else {
      map
    }
  }

}
