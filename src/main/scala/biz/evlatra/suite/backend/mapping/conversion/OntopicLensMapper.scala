/*
 * Turns the SQL queries that define a data source's tables into lens definitions, and reuses a
 * lens when queries share the same parent relations and filter. assignLens drives the flow.
 * lookupLens parses the query with Ontop into a relational expression, and buildLens shapes it
 * into a basic lens over one relation, a join lens over several, or a plain SQL lens when parsing
 * or shaping fails. An optional cleaning step then moves a value-list condition out of the filter
 * into a dictionary. The mutable lens maps and the two id caches grow with each assignLens call,
 * and lenses only reports what those calls built. Column renames made to avoid name clashes are
 * passed back to the caller as attribute mappings.
 */
package biz.evlatra.suite.backend.mapping.conversion

import java.util.concurrent.atomic.AtomicInteger

import scala.collection.JavaConverters._

import biz.evlatra.suite.backend.view.conversion.{Column, CompositeCondition, Concat, Condition, CustomCondition, NullValue, SQLExpression, ValueExpression, ValuesCondition}
import biz.evlatra.suite.backend.view.ontopic.{CastType, Equality, OntopicAddedColumn, OntopicSQLLens}

import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.google.inject.Injector
import it.unibz.inf.ontop.dbschema.{MetadataLookup, NamedRelationDefinition, QualifiedAttributeID, QuotedID, QuotedIDFactory}
import it.unibz.inf.ontop.exception.MetadataExtractionException
import it.unibz.inf.ontop.generation.serializer.SelectFromWhereSerializer
import it.unibz.inf.ontop.injection.CoreSingletons
import it.unibz.inf.ontop.iq.node.ExtensionalDataNode
import it.unibz.inf.ontop.model.`type`.DBTermType
import it.unibz.inf.ontop.model.term.{Constant, ImmutableExpression, ImmutableFunctionalTerm, ImmutableTerm, TermFactory, Variable}
import it.unibz.inf.ontop.model.term.functionsymbol.NotYetTypedEqualityFunctionSymbol
import it.unibz.inf.ontop.model.term.functionsymbol.db.{DBConcatFunctionSymbol, DBOrFunctionSymbol, DBTypeConversionFunctionSymbol}
import it.unibz.inf.ontop.model.`type`.DBTermType.Category._
import it.unibz.inf.ontop.spec.sqlparser.{RAExpression, SQLQueryParser}

/**
 * Every generated lens id is baseAttributes followed by further components. The injector must
 * supply the Ontop term factory, the SQL parser and the serializer.
 */
class OntopicLensMapper(baseAttributes: Seq[QuotedID], metadataLookup: MetadataLookup, idFactory: QuotedIDFactory, injector: Injector) extends LensProvider {

  /**
   * Maps a column name as the query sees it to the name it has in the generated lens.
   */
  type AttributeMapping = Map[QuotedID, QuotedID]

  injector.getInstance(classOf[CoreSingletons])
  private[this] val termFactory = injector.getInstance(classOf[TermFactory])
  private[this] val queryParser = injector.getInstance(classOf[SQLQueryParser])
  private[this] val termSerializer = injector.getInstance(classOf[SelectFromWhereSerializer]).getTermSerializer

  /**
   * Keyed by generated lens id; assignLens overwrites an entry with merged added columns whenever
   * the id is reused. sqlLenses is keyed by the raw query text.
   */
  private[this] val basicLenses = scala.collection.mutable.Map[Seq[QuotedID], TmpBasicLens]()
  private[this] val joinLenses = scala.collection.mutable.Map[Seq[QuotedID], TmpJoinLens]()
  private[this] val sqlLenses = scala.collection.mutable.Map[String, TmpSQLLens]()
  /**
   * These caches map the structural description of a lens to its id. Two queries with the same
   * parents, prefixes, join equalities and remaining filter therefore get the same id, even when
   * they project different columns.
   */
  private[this] val basicLensCache = new scala.collection.mutable.HashMap[(Seq[QuotedID], Option[Condition]), Seq[QuotedID]]
  private[this] val joinLensCache = new scala.collection.mutable.HashMap[(Seq[Seq[QuotedID]], Seq[String], Seq[Equality], Option[Condition]), Seq[QuotedID]]

  /**
   * One counter feeds the base_gen_, _with_filter_, join_ and sql_gen_ suffixes, so no two ids
   * generated here share a number.
   */
  private[this] val counter = new AtomicInteger(1)

  /**
   * return all mapping based lenses that were created for this data source
   */
  override def lenses = {
    // Concatenates basic, join and SQL lenses; the order within each group follows hash map
    // iteration.
    basicLenses.map(t => t._2.generateBaseLens(t._1)).toSeq ++ 
    joinLenses.map(t => t._2.generateJoinLens(t._1)).toSeq ++ 
    sqlLenses.map(t => t._2.sqlLens).toSeq
  }
  
  /**
   * given a table find (or create) the corresponding lens (optionally splitting off a dictionary condition from its filter)
   */
  override def assignLens(table: String, cleanSelection: Boolean) = {
    // Basic and join lenses are rebuilt from the query on every call; only SQL fallbacks are
    // looked up by query text.
    val (foundLens, foundMapping) = lookupLens(table)
    // With cleanSelection, a value-list condition on a column is split off the filter and returned
    // as the dictionary; if there is none, the lens is kept unchanged. The cache key below uses
    // the remaining filter, so queries that differ only in dictionary values end up on the same
    // lens.
    val (cleanedLens, dictionary) = if (!cleanSelection) (foundLens, None) else foundLens match {
      case bh: TmpBasicLens => bh.filter.flatMap(toBasicCondition(bh.parentRelation, bh.addedColumns, bh.mayConflictWithParentAttribute, _)).getOrElse((foundLens, None))
      case jh: TmpJoinLens => jh.filter.flatMap(toJoinCondition(jh.parentRelations, jh.columnPrefixes, jh.onEquality, jh.addedColumns, jh.mayConflictWithParentAttribute, _)).getOrElse((foundLens, None))
      case _ => (foundLens, None)
    }
    val (handle, mappedAttributes) = cleanedLens match {
      // SQL lenses carry their own name, so no caching or column merging happens and no extra
      // mapping is produced.
      case sh: TmpSQLLens => (sh.sqlLens.name.map(idFactory.createAttributeID(_)), None)
      case bh: TmpBasicLens => {
        val key = (bh.parentRelation, bh.filter)
        // if this is a simple selection over the parent we add an extra id level, otherwise we reuse the parent
        // TODO: filters could reuse the parent as well, provided we can guarantee that the remaining attributes have the same values
        val bhId = basicLensCache.getOrElseUpdate(key, {
          // Example with baseAttributes [b]: parent [b, t] gives [b, base_gen_4]. Parent [s, t]
          // without a filter gives [b, s, t], and with a filter gives [b, s, t_with_filter_4].
          if (bh.parentRelation.nonEmpty && bh.parentRelation.take(bh.parentRelation.size-1) == baseAttributes) {
            baseAttributes :+ idFactory.createAttributeID("base_gen_" + counter.getAndIncrement())
          } else {
            baseAttributes ++ bh.filter.map(_ => bh.parentRelation.indices.map(i =>
              if (i < bh.parentRelation.size-1) bh.parentRelation(i)
              else idFactory.createAttributeID(bh.parentRelation(i).getName + "_with_filter_" + counter.getAndIncrement())
            )).getOrElse(bh.parentRelation)
          }
        })
        // If the id already has a lens, the new added columns are merged into it and clashing
        // names are renamed; those renames flow into the assignment's mapping.
        val (updatedAddedColumns, additionalMappings) = basicLenses.get(bhId).map(l => mergeAddedColumns(l.addedColumns, bh.addedColumns, bh.mayConflictWithParentAttribute)).getOrElse((bh.addedColumns, None))
        basicLenses.put(bhId, TmpBasicLens(bh.parentRelation, bh.filter, updatedAddedColumns, bh.mayConflictWithParentAttribute))
        (bhId, additionalMappings)
      }
      case jh: TmpJoinLens => {
        val key = (jh.parentRelations, jh.columnPrefixes, jh.onEquality, jh.filter)
        // join lenses are always created from scratch 
        // TODO: joins could reuse the parent as well, provided we can guarantee that all parent attributes have the same values
        val jhId = joinLensCache.getOrElseUpdate(key, {
          // For parents [s, t] and [s, u] the prefix is join_s_t_s_u_, giving ids such as
          // join_s_t_s_u_7 or join_s_t_s_u_with_filter_7 under baseAttributes.
          val prefix = jh.parentRelations.flatten.map(_.getName).mkString("join_", "_", "_")
          baseAttributes :+ idFactory.createAttributeID(jh.filter.map(_ => prefix + "with_filter_").getOrElse(prefix) + counter.getAndIncrement())
        })
        val (updatedAddedColumns, additionalMappings) = joinLenses.get(jhId).map(l => mergeAddedColumns(l.addedColumns, jh.addedColumns, jh.mayConflictWithParentAttribute)).getOrElse((jh.addedColumns, None))
        joinLenses.put(jhId, TmpJoinLens(jh.parentRelations, jh.columnPrefixes, jh.onEquality, jh.filter, updatedAddedColumns, jh.mayConflictWithParentAttribute))
        (jhId, additionalMappings)
      }
    }
    // a LensAssignment consists of the lens id (which is a relation id), as set of mappings to the original column names, and an optional condition that is implied by the lens (all this wrt the original query) 
    LensAssignment(handle, Option(mappedAttributes.flatMap(m => combineMappings(foundMapping, m)).getOrElse(foundMapping)).filter(_.nonEmpty), dictionary)
  }

  // attempt to find an existing lens for the table - if no lens is found, process the corresponding query and pull apart parts that can be transformed into a lens
  private def lookupLens(table: String): (TmpLens, AttributeMapping) = sqlLenses.get(table) match {
    // An existing SQL fallback for the same query text is reused, with no mapping.
    case Some(l) => (l, Map())
    case None => try {
      // Other exceptions raised while shaping the expression are caught inside buildLens, which
      // also falls back to a SQL lens.
      buildLens(table, queryParser.getRAExpression(table, metadataLookup))
    } catch {
      // if the query could not be parsed we fall back to a plain SQL lens
      case _ : MetadataExtractionException => (createSqlLens(table), Map())
    }
  }
  
  // computes a new (incremental) id given a prefix (while making sure it doesn't exist yet) 
  private def freshAttributeId(id: QuotedID, filter: QuotedID => Boolean) = {
    // Suffixes restart at 1 on every call: if name1 is taken, name2 is tried next, and the first
    // name the filter rejects is returned.
    val counterId = new AtomicInteger(1)
    var id0 : QuotedID = null
    do {
      id0 = idFactory.createAttributeID(id.getName() + counterId.getAndIncrement())
    } while (filter(id0))
    id0
  }

  /**
   * Constants keep their value and get a cast type from their DB type category, and null constants
   * become NullValue. Variables become columns named through attrMapping, and functional terms
   * raise an exception.
   */
  private def convertTerm(term: ImmutableTerm, attrMapping: Map[Variable, QuotedID]): ValueExpression = {
    term match {
      case c : Constant => {
        val valueType = if (!c.getOptionalType.isPresent) None else Some(c.getOptionalType.get)
        // A constant with no type, or with a category not listed here, gets no cast type.
        val castType = valueType match {
          case Some(tpe : DBTermType) => tpe.getCategory match {
            case STRING => Some(CastType.STRING)
            case INTEGER => Some(CastType.LARGE_INTEGER)
            case DECIMAL => Some(CastType.DECIMAL)
            case FLOAT_DOUBLE => Some(CastType.DOUBLE)
            case BOOLEAN => Some(CastType.BOOLEAN)
            case DATE => Some(CastType.DATE)
            case DATETIME => Some(CastType.DATETIMESTAMP)
            case _ => None
          }
          case _ => None
        }
        if (c.isNull) NullValue else biz.evlatra.suite.backend.view.conversion.Constant(c.getValue, castType)
      }
      case v : Variable => Column(renderVariable(v, attrMapping))
      case f : ImmutableFunctionalTerm => throw new RuntimeException("TODO: convert into secondary column")
    }
  }
  
  private def simplifyTerm(term: ImmutableTerm): ImmutableTerm = term match {
    case f : ImmutableFunctionalTerm => simplifyFunctionalTerm(f)
    case _ => term
  }

  /**
   * Rebuilds the term bottom-up. Each not-yet-typed equality is replaced by the DB non-strict
   * default equality, and every other function symbol is kept with simplified arguments.
   * toAddedColumn runs this before serializing.
   */
  private def simplifyFunctionalTerm(f: ImmutableFunctionalTerm): ImmutableFunctionalTerm = {
    f.getFunctionSymbol match {
      case _ : NotYetTypedEqualityFunctionSymbol => termFactory.getDBNonStrictDefaultEquality(simplifyTerm(f.getTerm(0)), simplifyTerm(f.getTerm(1)))
      case _ => termFactory.getImmutableFunctionalTerm(f.getFunctionSymbol, ImmutableList.copyOf(f.getTerms.asScala.map(simplifyTerm).iterator.asJava))
    }
  }
  
  /**
   * Drops outputs that only pass through the parent column of the same name and turns the rest
   * into added columns. Example: output y bound to parent column x becomes added column y with
   * input x, while output x bound to x is dropped.
   */
  private def buildAddedColumns(varMapping: Map[QuotedID, ImmutableTerm], reverseAttrMapping: Map[Variable, QuotedID]) = {
    varMapping.filter(t => t._2 match {
      case v : Variable => !reverseAttrMapping.getOrElse(v, throw new RuntimeException("Was not depending on a parent column")).equals(t._1)
      case _ => true
    }).map(t => toAddedColumn(t, reverseAttrMapping)).toSet
  }
  
  /**
   * Outputs that are renamed or computed and whose name collides with a parent column get fresh
   * names. Example: with parent columns a and b, SELECT a AS b binds b to a's variable, so b
   * conflicts, becomes b1, and {b -> b1} is returned.
   */
  private def splitMappings(attributeMapping: Map[QuotedID, ImmutableTerm], additionalConditionAttributes: Set[QuotedID], reverseAttrMapping: Map[Variable, QuotedID]): (Map[QuotedID, ImmutableTerm], AttributeMapping) = {
    val conflictingAttributes = attributeMapping.filter(t => t._2 match {
      case v : Variable => !t._1.equals(reverseAttrMapping(v))
      case _ => true
    }).keySet.intersect(additionalConditionAttributes ++ reverseAttrMapping.values)
    if (conflictingAttributes.isEmpty) {
      (attributeMapping, Map())
    } else {
      // allAttributes grows with each fresh id, so two renamed outputs never receive the same
      // name.
      var allAttributes = additionalConditionAttributes ++ attributeMapping.keySet
      val freshAttributes = conflictingAttributes.map { id => {
        val freshId = freshAttributeId(id, allAttributes.contains _)
        allAttributes = allAttributes + freshId
        (id, freshId) }
      }.toMap
      (attributeMapping.map(t => (freshAttributes.getOrElse(t._1, t._1), t._2)), freshAttributes)
    }
  }

  /**
   * All filter atoms become one conjunctive CompositeCondition, even when there is only one atom;
   * no atoms means no filter.
   */
  private def toCompositeCondition(conditions: Seq[ImmutableExpression], attrMapping: Map[Variable, QuotedID]): Option[Condition] = {
    val transformed = conditions.map(toCondition(_, attrMapping))
    transformed.size match {
      case 0 => None
      case _ => Some(CompositeCondition(transformed, true))
    }
  }

  /**
   * Maps an Ontop expression to the view's condition model. Shapes not handled here fall back to a
   * serialized SQL CustomCondition.
   */
  private def toCondition(expression: ImmutableExpression, attrMapping: Map[Variable, QuotedID]): Condition =
    expression.getFunctionSymbol() match {
      case _ : NotYetTypedEqualityFunctionSymbol => {
        val y = expression.getTerms.asScala.map(t => convertTerm(t, attrMapping))
        (y(0), y(1)) match {
          // An equality with a constant on either side becomes a must-hold value list for the
          // other side; for example, a = 5 gives ValuesCondition(a, [5]).
          case (biz.evlatra.suite.backend.view.conversion.Constant(c, _), _) => ValuesCondition(y(1), Seq(c), true)
          case (_, biz.evlatra.suite.backend.view.conversion.Constant(c, _)) => ValuesCondition(y(0), Seq(c), true)
          case _ => toCustomCondition(expression, attrMapping) // TODO: increase coverage
        }
      }
      case o : DBOrFunctionSymbol => {
        val orTerms = expression.getTerms.asScala
        if (orTerms.forall(_.isInstanceOf[ImmutableExpression])) {
          // no other terms are expected (or supported)
          val transformedExpressions: Seq[Condition] = orTerms.map(_.asInstanceOf[ImmutableExpression]).map(toCondition(_, attrMapping))
          // TODO: we simplify a single values condition and (possible) a number of other conditions
          val customConditions = transformedExpressions.filter(!_.isInstanceOf[ValuesCondition])
          // Must-hold value lists over the same input are merged. For example, a = 1 OR a = 2 OR b
          // = 3 yields a disjunction of ValuesCondition(a, [1, 2]) and ValuesCondition(b, [3]);
          // custom conditions are appended unchanged.
          val simplifiedExpressions = (transformedExpressions.filter(_.isInstanceOf[ValuesCondition]).map(_.asInstanceOf[ValuesCondition]).groupBy(c => (c.input, c.mustHold)).flatMap(t => 
            if (t._1._2) Seq(ValuesCondition(t._1._1, t._2.flatMap(_.values).distinct, true))
            else t._2 // cannot currently simplify in this case
          ) ++ customConditions).toSeq

          simplifiedExpressions.size match {
            case 0 => throw new RuntimeException("Disjunctions with no expression were not expected here")
            case 1 => simplifiedExpressions.head
            case _ => CompositeCondition(simplifiedExpressions, false)
          }
        } else {
          toCustomCondition(expression, attrMapping)
        }
      }
      case _ => toCustomCondition(expression, attrMapping)  // TODO: increase coverage
    }
  
  private def toCustomCondition(expression: ImmutableExpression, attrMapping: Map[Variable, QuotedID]) = {
    // Variables are rendered as attribute ids with no relation qualifier.
    val s = termSerializer.serialize(expression, ImmutableMap.copyOf(attrMapping.mapValues(new QualifiedAttributeID(null, _)).asJava))
    CustomCondition(s)
  }
  
  /**
   * Takes the relation id with the most components and returns its components as attribute ids in
   * reversed order; on a tie the earlier id wins.
   */
  private def relationAttributeIds(node: ExtensionalDataNode) = {
    node.getRelationDefinition.getAtomPredicate.getRelationDefinition match {
      case r : NamedRelationDefinition => {
        // an identifier with the most components
        val rid = r.getAllIDs.asScala.reduceLeft((id1, id2) => if (id1.getComponents.size > id2.getComponents.size) id1 else id2)
        rid.getComponents.asScala.reverse.map(id => idFactory.createAttributeID(id.getName))
      }
      case _ => throw new java.lang.IllegalArgumentException("Was not expecting a parent without a named relation")
    }
  }
  
  // assuming the query is a flat join (of joins) of relations with a potential WHERE clause on top and potential renaming of all attributes,
  // we build a lens over one relation (basic lens) or over all relations (join lens) that also accounts for any filters present in the query
  private def buildLens(table: String, relation: RAExpression): (TmpLens, AttributeMapping) = try {
    relation.getDataAtoms().size() match {
      case 0 => throw new RuntimeException("Was expecting at least one data atom")
      case 1 => { 
        // AD HOC projection and/or selection over a single table
        val node = relation.getDataAtoms().get(0)
        val filterAtoms = relation.getFilterAtoms()
        val attributes = relation.getAttributes()
        val attributeMapping = attributes.getUnqualifiedAttributes.asScala.toMap

        // Attribute indexes start at 1 while argument positions start at 0, hence the minus one.
        val parentAttributeMapping = node.getRelationDefinition.getAttributes.asScala.map(a => a.getID -> node.getArgumentMap.get(a.getIndex-1)).toMap
        // Only parent columns bound to variables can be referenced by outputs and filters;
        // constant arguments are left out of this reverse map.
        val expandedVarMapping = parentAttributeMapping.filter(_._2.isInstanceOf[Variable]).map(t => (t._2.asInstanceOf[Variable], t._1))
        val (newAttributeMapping, additionalAttributeMapping) = splitMappings(attributeMapping, parentAttributeMapping.keySet, expandedVarMapping)

        val addedColumns = buildAddedColumns(newAttributeMapping, expandedVarMapping)

        val askedFilter = toCompositeCondition(filterAtoms.asScala, expandedVarMapping)

        // The parent-column membership test is stored with the lens. mergeAddedColumns uses it so
        // that a renamed added column never takes a parent column's name.
        val lens = TmpBasicLens(relationAttributeIds(node), askedFilter, addedColumns, parentAttributeMapping.keySet.contains) 
        (lens, additionalAttributeMapping)
      }
      case _ => {
        // AD HOC first-order (select-project-join) relational expression
        val dataAtoms = relation.getDataAtoms().asScala.sortBy(_.getRelationDefinition.getAtomPredicate.getName) // NOTE: we assume this one is stable
        val filterAtoms = relation.getFilterAtoms()
        val attributes = relation.getAttributes()
        val attributeMapping = attributes.getUnqualifiedAttributes.asScala.toMap
        // Each parent gets a prefix from its sorted position (p1_, p2_ and so on), keeping equal
        // column names from different parents apart.
        val parentKeyPrefixes: Map[ExtensionalDataNode, String] = dataAtoms.indices.map(i => i -> ("p" + (i+1) + "_")).map(t => (dataAtoms(t._1), t._2)).toMap

        // Each entry is a triple: parent column id, prefixed id, and the term bound to that
        // column.
        val expandedVarMapping = dataAtoms.flatMap(a => a.getRelationDefinition.getAttributes.asScala.map(attr => (attr.getID, idFactory.createAttributeID(parentKeyPrefixes(a) + attr.getID.getName), a.getArgumentMap.get(attr.getIndex - 1))))
        val expandedReverseVarMapping = expandedVarMapping.map(t => (t._1, t._3)).filter(_._2.isInstanceOf[Variable]).map(t => (t._2.asInstanceOf[Variable], t._1)).toMap
        val expandedAttrMapping = expandedVarMapping.map(t => (t._2, t._3)).toMap
        // Maps a parent column to its prefixed name when the query exposes it under its own name
        // with the parent's term. For example, output a bound to the first parent's a gives a ->
        // p1_a.
        val reverseExpandedVarMapping = expandedVarMapping.filter(t => attributeMapping.get(t._1).contains(t._3)).map(t => (t._1, t._2)).toMap

        val (newAttributeMapping, additionalAttributeMapping) = splitMappings(attributeMapping, expandedAttrMapping.keySet, expandedReverseVarMapping)
        val prefixedVarMapping = expandedAttrMapping.filter(_._2.isInstanceOf[Variable]).map(t => (t._2.asInstanceOf[Variable], t._1))

        // Outputs already exposed through that prefixed mapping need no added column.
        val addedColumns = buildAddedColumns(newAttributeMapping.filter(t => !reverseExpandedVarMapping.contains(t._1)), prefixedVarMapping)

        // We split the filter conditions into the ones that define the join (onEquality) and the ones that filter the resulting table (askedFilter)
        val filterExpressions: Seq[ImmutableExpression] = filterAtoms.asScala
        // Equalities between two variables define the join; every other atom stays in the filter,
        // including equalities with constants. Example with t sorted first: WHERE t.a = u.b AND
        // t.c = 5 gives join equality p1_a = p2_b and filter value list p1_c in [5].
        val askedFilter = filterExpressions.filter(e => !e.getFunctionSymbol.isInstanceOf[NotYetTypedEqualityFunctionSymbol] || !e.getTerms.asScala.forall(_.isInstanceOf[Variable]))
        val onEquality = filterExpressions.filter(e => !askedFilter.contains(e)).map(e => Equality(renderVariable(e.getTerm(0).asInstanceOf[Variable], prefixedVarMapping), renderVariable(e.getTerm(1).asInstanceOf[Variable], prefixedVarMapping)))

        val filterCondition = toCompositeCondition(askedFilter, prefixedVarMapping)

        val lens = TmpJoinLens(dataAtoms.map(a => relationAttributeIds(a)), dataAtoms.map(parentKeyPrefixes), onEquality, 
          filterCondition, 
          addedColumns, 
          expandedAttrMapping.keySet.contains)

        (lens, combineMappings(additionalAttributeMapping, reverseExpandedVarMapping).getOrElse(Map()))
      }
    }
  } catch {
    // TODO: remove
    case _ : Exception => (createSqlLens(table), Map())
  }

  private def createSqlLens(table: String) = {
    // The id is baseAttributes plus a sql_gen_ component, stored as SQL renderings.
    val createRelationId = (baseAttributes :+ idFactory.createAttributeID("sql_gen_" + counter.getAndIncrement())).map(_.getSQLRendering)
    val lens = TmpSQLLens(OntopicSQLLens(createRelationId, table, Option.empty, Option.empty, Option.empty, Option.empty, Option.empty))
    // Registered under the query text so that lookupLens reuses it for the same query.
    sqlLenses.put(table, lens)
    lens
  }

  // extract a dictionary (of matching values) from the condition (if it has the appropriate shape) 
  private def extractDictionary(condition: Condition): Option[(DictionaryDBElements, Option[Condition])] = condition match {
    // Only a must-hold value list on a plain column qualifies; it is consumed whole and leaves no
    // remainder.
    case ValuesCondition(c: Column, v,m) if m => Some((DictionaryDBElements(c.value, v), None))
    case CompositeCondition(seq, conjunction) => seq.size match {
      case 0 => None
      case 1 => extractDictionary(seq.head)
      // In a conjunction, the first member that yields a dictionary is replaced by its remainder,
      // and a conjunction left empty is dropped. Example: AND(a in [1, 2], custom) gives
      // dictionary a -> [1, 2] with remainder AND(custom). Disjunctions never yield a dictionary.
      case _ if conjunction => (0 until seq.size).flatMap(i => extractDictionary(seq(i)).map(t => (t._1, Some(CompositeCondition(seq.patch(i, t._2.toSeq, 1), true)).filter(_.conditions.nonEmpty)))).headOption
      case _ => None
    }
    case _ => None
  }

  // merges the newly added columns into the existing ones, renaming new columns whose names clash with existing ones
  private def mergeAddedColumns(added: Set[OntopicAddedColumn], addedNew: Set[OntopicAddedColumn], attributeFilter: QuotedID => Boolean): (Set[OntopicAddedColumn], Option[AttributeMapping]) =
    // A new column clashes when a different existing column already has its name; identical
    // columns are simply merged by set union.
    if (addedNew.isEmpty) {
      (added, None)
    } else if (added.isEmpty) {
      (addedNew, None)
    } else {
      val columnNames = added.map(_.name)
      val conflictingColumns = addedNew.filter(c => columnNames.contains(c.name) && !added.contains(c))

      if (conflictingColumns.nonEmpty) {
        // we need to rename some of the new columns to avoid conflicts
        var allColumnNames = columnNames ++ addedNew.map(_.name)
        val renamedColumns = conflictingColumns.toSeq.map(column => {
          val originalColumnId = idFactory.createAttributeID(column.name);
          // A fresh name must avoid parent columns and every name already taken, including names
          // assigned earlier in this loop.
          val freshColumnId = freshAttributeId(originalColumnId, id => attributeFilter(id) || allColumnNames.contains(id.getSQLRendering))
          allColumnNames = allColumnNames + freshColumnId.getSQLRendering
          (OntopicAddedColumn(freshColumnId.getSQLRendering, column.inputColumn, column.transformations),
            (originalColumnId, freshColumnId))
        })
        (added ++ (addedNew.diff(conflictingColumns)) ++ renamedColumns.map(_._1), Some(renamedColumns.map(_._2).toMap))
      } else (added ++ addedNew, None)
    }

  /**
   * Looks up the variable's column, rebuilds it as an attribute id from its name, and renders it
   * as SQL; an unmapped variable raises an exception.
   */
  private def renderVariable(v: Variable, attrMapping: Map[Variable, QuotedID]) = 
    idFactory.createAttributeID(attrMapping.getOrElse(v, throw new RuntimeException("Internal bug: no quotedID found for " + v)).getName).getSQLRendering

  /**
   * A variable becomes a copy of its parent column and a constant becomes a serialized literal. A
   * function becomes either a structured Concat of its uncast arguments or serialized SQL.
   */
  private def toAddedColumn(t: (QuotedID, ImmutableTerm), reverseAttrMapping: Map[Variable,QuotedID]) = t._2 match {
    case v : Variable => {
      val parentId = reverseAttrMapping(v)
      OntopicAddedColumn(idFactory.createAttributeID(t._1.getName).getSQLRendering, Some(parentId.getSQLRendering), Nil)
    }
    case c : Constant => {
      val s = termSerializer.serialize(c, ImmutableMap.of[Variable, QualifiedAttributeID]())
      OntopicAddedColumn(idFactory.createAttributeID(t._1.getName).getSQLRendering, None, Seq(SQLExpression(s)))
    }
    case f : ImmutableFunctionalTerm => {
      val name = idFactory.createAttributeID(t._1.getName).getSQLRendering
      // concatenations are kept structured, any other function is serialized into SQL
      val transformations = f.getFunctionSymbol match {
        case _ : DBConcatFunctionSymbol => Seq(Concat(f.getTerms.asScala.map(term => DBTypeConversionFunctionSymbol.uncast(term)).map(convertTerm(_, reverseAttrMapping))))
        case _ => Seq(SQLExpression(termSerializer.serialize(simplifyFunctionalTerm(f), ImmutableMap.copyOf(reverseAttrMapping.mapValues(new QualifiedAttributeID(null, _)).asJava))))
      }
      OntopicAddedColumn(name, None, transformations)
    }
  }

  // the order of the attribute mappings is important
  private def combineMappings(x: AttributeMapping, y: AttributeMapping): Option[AttributeMapping] =
    // Each target of x is replaced by y's target for it, and y entries whose key is neither a key
    // nor a target of x are added. Example: x = {b -> b1} and y = {b1 -> b11} give {b -> b11}. An
    // empty result becomes None.
    if (x.isEmpty) Some(y).filter(_.nonEmpty)
    else if (y.isEmpty) Some(x).filter(_.nonEmpty)
    else Some(x.mapValues(v => y.getOrElse(v, v)) ++ y.filter(t => !x.contains(t._1) && !x.values.exists(_ == t._1))).filter(_.nonEmpty)

  /**
   * Rebuilds the basic lens with the filter left after extracting a dictionary; returns None when
   * no dictionary can be extracted.
   */
  private def toBasicCondition(parent: Seq[QuotedID], 
                               added: Set[OntopicAddedColumn],
                               f: QuotedID => Boolean,
                               e: Condition): Option[(TmpLens, Option[DictionaryDBElements])] = extractDictionary(e).map(t => (TmpBasicLens(parent, t._2, added, f), Some(t._1)))

  /**
   * The join counterpart of toBasicCondition, keeping parents, prefixes and join equalities
   * unchanged.
   */
  private def toJoinCondition(parents: Seq[Seq[QuotedID]],
                              prefixes: Seq[String],
                              eq: Seq[Equality],
                              added: Set[OntopicAddedColumn],
                              f: QuotedID => Boolean,
                              e: Condition): Option[(TmpLens, Option[DictionaryDBElements])] = extractDictionary(e).map(t => (TmpJoinLens(parents, prefixes, eq, t._2, added, f), Some(t._1)))
}
