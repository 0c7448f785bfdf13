/*
 * Turns subquery predicates in a query tree into left outer joins followed by a plain filter,
 * changing the tree in place. rewriteNode walks the tree; for a query, rewriteQuery first rewrites
 * its FROM nodes, moves a HAVING that holds subquery predicates into the WHERE of a new outer
 * query (rewriteHavingQuery), and splits grouping from filtering (composeSimpleInnerQuery).
 * rewritePredicatesForSFW then wraps the query as outer SELECT over an inner SELECT of all
 * columns. Each rewritten predicate replaces FROM node 0 of the outer query with a new LOJ whose
 * left side is the previous FROM node 0, so the joins form a left-deep chain. Column references
 * are re-bound by flattening their index across FROM nodes and pointing them at the single FROM
 * node; the increment field is instance state that numbers generated aliases.
 */
package com.torvevia.datafederator.server.engine.semantic;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.analyser.AggregateVariableImpl;
import com.torvevia.datafederator.server.engine.analyser.AnalysedTermImpl;
import com.torvevia.datafederator.server.engine.analyser.AnalyserSemanticInternalError;
import com.torvevia.datafederator.server.engine.analyser.AnalyserSimplifierException;
import com.torvevia.datafederator.server.engine.analyser.AnalyticFunctionImpl;
import com.torvevia.datafederator.server.engine.analyser.ColumnMetaData;
import com.torvevia.datafederator.server.engine.analyser.Conjunction;
import com.torvevia.datafederator.server.engine.analyser.Constant;
import com.torvevia.datafederator.server.engine.analyser.Disjunction;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.OuterJoinNodeImpl;
import com.torvevia.datafederator.server.engine.analyser.ParsedSQL;
import com.torvevia.datafederator.server.engine.analyser.QueryNodeMetadataImpl;
import com.torvevia.datafederator.server.engine.analyser.SelectClauseTerm;
import com.torvevia.datafederator.server.engine.analyser.SetOperationNodeImpl;
import com.torvevia.datafederator.server.engine.analyser.VariableImpl;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.InputStatus;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites IN, EXISTS and quantified (ALL / ANY) subquery predicates of WHERE and HAVING clauses
 * into chains of left outer joins with an additional filter condition on the outer query.
 */
public class PredicateRewriter {

	/**
	 * Internal codes for the predicate kinds handled below; they steer rewriteSubquery,
	 * setOnCondition and getAdditionalCondition, and getStringByType maps them to names used in
	 * aliases and trace text.
	 */
	private static final int IN = 0;
	private static final int NOT_IN = 1;
	private static final int EXISTS = 2;
	private static final int NOT_EXISTS = 3;
	private static final int ALL_EQUAL = 4;
	private static final int ALL_NOT_EQUAL = 5;
	private static final int ALL_LESS = 6;
	private static final int ALL_GREATER = 7;
	private static final int ANY_EQUAL = 8;
	private static final int ANY_NOT_EQUAL = 9;
	private static final int ANY_LESS = 10;
	private static final int ANY_GREATER = 11;

	/**
	 * Per-instance counter used by both getAliasString and transformQueryInSFW, so aliases
	 * produced by one instance get increasing numbers from one shared sequence.
	 */
	private int increment = 0;
	private static final String ALIAS_SUFFIX = "_SubQuery_";

	/**
	 * Entry point: dispatches on the node type, returns tables and native queries unchanged and
	 * returns the same node object (possibly with replaced children) for set and outer-join nodes.
	 */
	QueryNode rewriteNode(QueryNode sourceQuery) throws AnalyserException {
		switch ((sourceQuery).getType()) {
		case QueryNode.TABLE:
		case QueryNode.NATIVE_QUERY:
			return sourceQuery;
		case QueryNode.QUERY:
			return rewriteQuery((AnalysedTermImpl) sourceQuery);
		// Each operand of a set operation is rewritten on its own and put back at the same
		// position.
		case QueryNode.SET:
		    SetOperationNodeImpl setNode = ((SetOperationNodeImpl) sourceQuery);
		    for (int i = 0; i < setNode.getTermsCount(); i++) {
		        setNode.setTerm(i, rewriteNode((AnalysedTermImpl) setNode.getTerm(i)));
		    }
		    return setNode;
		// An outer join whose ON condition holds a subquery predicate is rejected, because the
		// rewrite only knows how to place new joins in a query's FROM clause; otherwise both sides
		// are rewritten recursively.
		case QueryNode.OUTERJOIN:
		    OuterJoinNodeImpl outerJoinNode = (OuterJoinNodeImpl)sourceQuery;
		    if (outerJoinNode.getWhereClause() != null && hasRewritablePredicates(outerJoinNode.getWhereClause())) {
		        throw new AnalyserSimplifierException("SIMPLIFIER_OUTER_JOIN_CONDITION_NOT_SUPPORTED", new Object[] {});
		    } else {
		        outerJoinNode.setLeftOperations(rewriteNode(outerJoinNode.getLeftOperations()));
		        outerJoinNode.setRightOperations(rewriteNode(outerJoinNode.getRightOperations()));
		        return outerJoinNode;
		    }
	    default:
		    throw new AnalyserException("INTERNAL_ERROR", new Object[] {
					"invalid QueryNode for PredicateRewriter" });
		}
	}

	/**
	 * Rewrites one query: FROM nodes first, so nested queries are handled bottom-up, then HAVING,
	 * then WHERE and GROUP BY.
	 */
	private QueryNode rewriteQuery(AnalysedTermImpl term)
			throws AnalyserSimplifierException, AnalyserException {	    
        AnalysedTermImpl inner = null;
		Conjunction havingClause = (Conjunction) term.getHavingClause();
		
        // Only a changed node is written back, so unchanged FROM entries keep their identity.
        for (int i = 0; i < term.getFromClauseTermsCount(); i++) {
            QueryNode oldNode = term.getFromClauseNode(i);
            QueryNode newNode = rewriteNode(oldNode);
            if (oldNode != newNode) {
                term.setFromClauseNode(i, newNode);
            }
        }
        

		// A HAVING with subquery predicates is lifted into the WHERE of an outer query, because
		// the LOJ rewrite only works on a WHERE clause.
		if (havingClause != null && hasRewritablePredicates(havingClause)) {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Extracting rewritable HAVING clause");
            }
			AnalysedTermImpl resHaving = rewriteHavingQuery(term);
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Extracted HAVING clause: " + resHaving);
                TraceLog.S("Rewriting inner query (if needed)");
            }
			// After rewriteHavingQuery the original query is FROM node 0 of resHaving; its own
			// WHERE and GROUP BY are rewritten first.
			inner = (AnalysedTermImpl) resHaving.getFromClauseNode(0);
			AnalysedTermImpl resSFWG = rewriteSFWGQuery(inner);
			// The inner query may have been replaced by a new outer query, so the FROM entry and
			// every variable of resHaving must be re-pointed to it.
			resHaving.replaceFromClauseTerm(0, resSFWG);
			replaceFromNodeInAllVariables(resHaving);
			if (TraceLog.S.wouldTrace()) {
			    TraceLog.S("Rewriting outer WHERE clause (old HAVING clause)");
			}
			// The former HAVING conditions, now in resHaving's WHERE, get the same LOJ rewrite as
			// an ordinary WHERE clause.
			return rewritePredicatesForSFW(resHaving);
		} else {
			return rewriteSFWGQuery(term);
		}
	}

	/**
	 * Returns the query unchanged when its WHERE clause has no subquery predicate; otherwise
	 * returns a new query tree.
	 */
	private AnalysedTermImpl rewriteSFWGQuery(AnalysedTermImpl term)
			throws AnalyserSimplifierException, AnalyserSemanticInternalError {

        Conjunction whereClause = term.getWhereClause();

		AnalysedTermImpl resultQuery = null;

		if (whereClause != null && hasRewritablePredicates(term.getWhereClause())) {

			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("We need to rewrite WHERE clause for "
						+ term);
			}

			// With GROUP BY the aggregation must happen after the new joins, so grouping, HAVING
			// and SELECT go to an outer query and only the filtering SFW below it is rewritten.
			if (term.getGroupByAttributesCount() > 0) {
				if (TraceLog.S.wouldTrace()) {
					TraceLog.S("We need to extract aggregates on an outer query");
				}

				resultQuery = composeSimpleInnerQuery(term);
				if (TraceLog.S.wouldTrace()) {
					TraceLog.S("Extracted aggregates on outer " + resultQuery);
				}
				// FROM node 0 of the composed outer query is the plain inner query; its rewritten
				// replacement is put in its place and the outer variables are re-pointed to it.
				resultQuery.replaceFromClauseTerm(0, rewritePredicatesForSFW((AnalysedTermImpl) resultQuery
								.getFromClauseNode(0)));
				replaceFromNodeInAllVariables(resultQuery);
				return resultQuery;
			}
			else {								
				// Without grouping the SELECT-FROM-WHERE query is rewritten directly.
				resultQuery = rewritePredicatesForSFW(term);

				return resultQuery;
			}
		}
		else {
			return term;
		}
	}
	
	/**
	 * Splits a grouped query into an outer query (SELECT, DISTINCT, GROUP BY, HAVING) over an
	 * inner query that selects every column of every original FROM node under the original WHERE;
	 * the outer references are mutated to point at the flattened inner columns.
	 */
	private AnalysedTermImpl composeSimpleInnerQuery(AnalysedTermImpl term) {

		AnalysedTermImpl outerQuery = new AnalysedTermImpl();
		AnalysedTermImpl innerQuery = new AnalysedTermImpl();
		// fromClauseLength[i] is the column count of FROM node i, used by rewriteIndex to compute
		// flattened positions; e.g. {3, 2} maps column 1 of node 1 to inner column 4.
		int[] fromClauseLength = new int[term.getFromClauseTermsCount()];
		for (int i = 0; i < fromClauseLength.length; i++) {
			fromClauseLength[i] = term.getFromClauseNode(i).getMetaData().getColumnCount();
		}
		// select expr as alias ==> select :1 as alias
		for (int i = 0; i < term.getSelectClauseTermsCount(); i++) {
			// Each SELECT expression is re-indexed in place against the inner query, keeping the
			// alias.
			SelectClauseTerm selectTerm = (SelectClauseTerm) term.getSelectClauseTerm(i);
			Node currentSelectNode = selectTerm.getAnalysedExpressionTree();
			Node newSelectNode = rewriteOuterAnalysedNode(currentSelectNode, fromClauseLength, innerQuery);
			SelectClauseTerm newSelectTerm = new SelectClauseTerm(newSelectNode);
			newSelectTerm.setAlias(selectTerm.getAlias());
			outerQuery.addSelectClauseTerm(newSelectTerm);
		}
		// DISTINCT is done on the outer query.
		outerQuery.setDistinct(term.getDistinct());
		// The inner query object is registered before being filled; it is completed further down.
		outerQuery.addFromClauseNode(innerQuery);
		for (int i = 0; i < term.getGroupByAttributesCount(); i++) {
			Node oldGroupByNode = term.getGroupByNode(i);
			// GROUP BY expressions get the same re-indexing so they refer to inner columns.
			Node newGroupByNode = rewriteOuterAnalysedNode(oldGroupByNode, fromClauseLength, innerQuery);
			outerQuery.addGroupByVariable(newGroupByNode);
		}
		
		// HAVING is rebuilt with new Conjunction and Disjunction containers whose conditions are
		// re-indexed against the inner query.
		Conjunction havingConjunction = (Conjunction) term.getHavingClause();
		Conjunction newHavingConjunction = null;

		// rewriting HAVING cond
		if (havingConjunction != null) {
			newHavingConjunction = new Conjunction();
			Disjunction disjunction;
			Disjunction analysedDisjunction;
			for (int k = 0; k < havingConjunction.getDisjunctionsCount(); k++) {
				analysedDisjunction = havingConjunction.getDisjunction(k);
				disjunction = new Disjunction();
				for (int l = 0; l < analysedDisjunction.getConditionsCount(); l++) {
					WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
					Node conditionalRelation = aDisjunctionTerm.getNode();
					Node newConditionalNode = rewriteOuterAnalysedNode(conditionalRelation, fromClauseLength, innerQuery);
                    WhereExpressionNode disjunctionTerm = new WhereExpressionNode(newConditionalNode);
                    disjunction.addCondition(disjunctionTerm);
				}
				newHavingConjunction.addDisjunction(disjunction);
			}
			outerQuery.setHavingClause(newHavingConjunction);
		}

		// The outer query keeps the original metadata because its SELECT list matches the original
		// one term for term.
		outerQuery.setMetaData(term.getMetaData());

		// add select clause items in inner query
		List innerMetadata = new ArrayList();
		// Inner columns are laid out node by node in FROM order, which is the same order
		// rewriteIndex assumes when flattening.
		for (int i = 0; i < term.getFromClauseTermsCount(); i++) {
			QueryNode fromNode = term.getFromClauseNode(i);
			QueryNodeMetadata metadata = fromNode.getMetaData();
			for (int j = 0; j < metadata.getColumnCount(); j++) {
				// Variables keep their original table index and column position, since the inner
				// query has the same FROM nodes as the original.
				SelectClauseTerm newSelectTerm = new SelectClauseTerm(createNodeVariable(fromNode, i, j));
				innerQuery.addSelectClauseTerm(newSelectTerm);
				innerMetadata.add(new ColumnMetaData(metadata.getColumnName(j), metadata.getColumnType(j),
																 metadata.getColumnSize(j), metadata.getColumnScale(j),
																 metadata.getColumnInputStatus(j)));
			}
			innerQuery.addFromClauseNode(fromNode);
		}

		Disjunction disjunction;
		Disjunction analysedDisjunction;
		Conjunction conjunction;
		// set where clause
		Conjunction analysedConjunction = term.getWhereClause();
		conjunction = null;

		// The WHERE clause is copied into new containers but reuses the original condition nodes,
		// so its variables keep referring to the original FROM nodes.
		if (analysedConjunction != null) {
			conjunction = new Conjunction();
			for (int k = 0; k < analysedConjunction.getDisjunctionsCount(); k++) {
				analysedDisjunction = analysedConjunction.getDisjunction(k);
				disjunction = new Disjunction();
				for (int l = 0; l < analysedDisjunction.getConditionsCount(); l++) {
					WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
					Node conditionalNode = aDisjunctionTerm.getNode();
					WhereExpressionNode disjunctionTerm = new WhereExpressionNode(
							conditionalNode);
					disjunction.addCondition(disjunctionTerm);
				}
				conjunction.addDisjunction(disjunction);
			}
			innerQuery.setWhereClause(conjunction);
		}
				
		// Inner metadata holds one entry per selected column, taken from the column metadata of
		// each FROM node.
		setMetadata(innerQuery, innerMetadata);
		
		return outerQuery;
	}


	/**
	 * Requires a non-null WHERE clause. Builds outer SELECT over inner SELECT of all columns, then
	 * for each subquery predicate adds an LOJ to the chain under the outer query and puts the
	 * resulting filter into the outer WHERE.
	 */
	private AnalysedTermImpl rewritePredicatesForSFW(AnalysedTermImpl originalQuery)
			throws AnalyserSemanticInternalError {

		Conjunction c = originalQuery.getWhereClause();
		
		// Disjunctions are sorted into three lists: a lone subquery predicate, a subquery
		// predicate OR-ed with other conditions, and disjunctions with no subquery predicate.
		List disjunctionsToRewriteSingle = null;
		List disjunctionsToRewriteMulti = null;
		List disjunctionNotToRewrite = null;

		Disjunction d;
		if (TraceLog.S.wouldTrace()) {
		  TraceLog.S("Starting to rewrite \n" + originalQuery);
		  TraceLog.S("Deciding what disjunctions we need to rewrite...");
		}
		// A disjunction counts as rewritable if any of its conditions contains a quantifier or set
		// predicate.
		for (int i = 0; i < c.getConjunctsCount(); i++) {
			d = c.getDisjunction(i);
			boolean hasRewritablePredicate = false;

			Node node;
				
			for (int j = 0; j < d.getConditionsCount(); j++) {
				node = d.getCondition(j).getNode();
				if (node.containsQuantifierPredicate() || node.containsSetPredicate()) {
					hasRewritablePredicate = true;
				}
			}

			if (hasRewritablePredicate) {
				// only single quantitative subquery
				if (d.getConditionsCount() < 2) {
					// Lists are created lazily, so a null list means that category is empty.
					if (disjunctionsToRewriteSingle == null)
						disjunctionsToRewriteSingle = new ArrayList();
					disjunctionsToRewriteSingle.add(d);
				}
				// many quantitative subqueries or mixing with simple predicates
				else {
					if (disjunctionsToRewriteMulti == null)
						disjunctionsToRewriteMulti = new ArrayList();
					disjunctionsToRewriteMulti.add(d);
				}
			}
			else {
				// Disjunctions without subquery predicates are pushed into the inner query where
				// they filter before any join is added.
				if (disjunctionNotToRewrite == null) {
					disjunctionNotToRewrite = new ArrayList();
				}
				disjunctionNotToRewrite.add(d);
			}
		}
		
		if (TraceLog.S.wouldTrace()) {
		  TraceLog.S("Conjunctions to stay: " + disjunctionNotToRewrite);
		  TraceLog.S("ConjunctionsSingle to rewrite: " + disjunctionsToRewriteSingle);
		  TraceLog.S("ConjunctionsMulti to rewrite: " + disjunctionsToRewriteMulti);
		}

		// Column counts per FROM node, used to map original column references to flattened
		// positions in the inner query.
		int[] fromClauseLength = new int[originalQuery.getFromClauseTermsCount()];
		for (int i = 0; i < fromClauseLength.length; i++) {
			fromClauseLength[i] = originalQuery.getFromClauseNode(i).getMetaData().getColumnCount();
		}

		// Create outer and inner queries. 
		// Outer gets SELECT clause and FROM = root of the new outer LOJ tree. 
		// Inner query gets all the attributes as select clause and is the FROM clause of outer.
		// On the inner SFW we will add filters to WHERE clause.		
		
		AnalysedTermImpl outerQuery = new AnalysedTermImpl();
		// innerQuery selects every column of every original FROM node and becomes FROM node 0 of
		// outerQuery; each rewrite below wraps that node 0 in a further LOJ.
		AnalysedTermImpl innerQuery = new AnalysedTermImpl();
		
		// SELECT rewriting: column references are redirected to the columns of the inner query
		for (int i = 0; i < originalQuery.getSelectClauseTermsCount(); i++) {
			SelectClauseTerm selectTerm = (SelectClauseTerm) originalQuery.getSelectClauseTerm(i);
			Node currentSelectNode = selectTerm.getAnalysedExpressionTree();
			// SELECT expressions are re-indexed in place to flattened positions and pointed at the
			// inner query; replaceFromNodeInAllVariables later re-points them to the top of the
			// LOJ chain.
			Node newSelectNode = rewriteOuterAnalysedNode(currentSelectNode, fromClauseLength, innerQuery);
			SelectClauseTerm newSelectTerm = new SelectClauseTerm(newSelectNode);
			newSelectTerm.setAlias(selectTerm.getAlias());
			outerQuery.addSelectClauseTerm(newSelectTerm);
		}
		
		// DISTINCT is done on the outer query.
		outerQuery.setDistinct(originalQuery.getDistinct());
		// Must happen before the rewrite loops, since rewritePredicate reads and replaces FROM
		// node 0.
		outerQuery.addFromClauseNode(innerQuery);

		// Metadata for innerQuery select clause columns (all select columns simply come from `from` clause).
		List columnMetadata = new ArrayList();

		// All from clause terms are automatically passed as from clause nodes for inner query
		// and all their columns are selected by the inner query.
		for (int i = 0; i < originalQuery.getFromClauseTermsCount(); i++) {
			// FROM node i keeps its original index i in the inner query, so the inner variables
			// match the original ones.
			QueryNode fromNode = originalQuery.getFromClauseNode(i);
			QueryNodeMetadata metadata = fromNode.getMetaData();
			for (int j = 0; j < metadata.getColumnCount(); j++) {
				Node varNode = createNodeVariable(fromNode, i, j);
				SelectClauseTerm newSelectTerm = new SelectClauseTerm(varNode);
				innerQuery.addSelectClauseTerm(newSelectTerm);
				// The column type comes from the created variable, which takes it from the FROM
				// node's metadata.
				columnMetadata.add(new ColumnMetaData(metadata.getColumnName(j), varNode.getResultType(),
																 metadata.getColumnSize(j), metadata.getColumnScale(j),
																 metadata.getColumnInputStatus(j)));
			}
			innerQuery.addFromClauseNode(fromNode);
		}

		// Inner metadata must be set before any LOJ is built, because rewritePredicate reads the
		// left side's column count from it.
		setMetadata(innerQuery, columnMetadata);		
		
		// Only the non-rewritable disjunctions go into the inner WHERE; the original conjunction
		// object is not reused.
		if (disjunctionNotToRewrite != null) {
			Conjunction noRewrittenConjunction = new Conjunction();
			for (int i = 0; i < disjunctionNotToRewrite.size(); i++) {
				noRewrittenConjunction.addDisjunction((Disjunction)disjunctionNotToRewrite.get(i));
			}
			innerQuery.setWhereClause(noRewrittenConjunction);
		}
		
		// The outer SELECT list matches the original one, so the original metadata still describes
		// it.
		outerQuery.setMetaData(originalQuery.getMetaData());
		
		if (TraceLog.S.wouldTrace()) {
		  TraceLog.S("We finished prepared outer query "
										+ "that has in FROM clause the starting point of outer LOJ chain \n" + outerQuery);
		}
		// Here `outerQuery` is the root of the future LOJ tree and innerQuery is the FROM clause of outerQuery.
		
		// Queries are rewritten as LOJ operations, which changes the from clause.
		// We keep 'outerQuery' as a reference to the start of the LOJ chain we are constructing.
		// Then we add LOJ units on the analyzed structure.
		Conjunction outerWhereClause = new Conjunction();
		// Holds the filter returned for each rewritten predicate; it becomes a condition of the
		// outer WHERE.
		Node outerCondition;
		// A lone subquery predicate becomes its own conjunct of the outer WHERE.
		for (int i = 0; (disjunctionsToRewriteSingle != null) && (i < disjunctionsToRewriteSingle.size()); i++) {
			d = (Disjunction) disjunctionsToRewriteSingle.get(i);

			// A single-condition disjunction has its predicate at position 0.
			Node predicateToRewrite = d.getCondition(0).getNode();

			// ignore the conditions we cannot rewrite
			outerCondition = rewriteQuantitativeSubQueries(outerQuery, fromClauseLength, predicateToRewrite);
			if (outerCondition != null) {
				if (TraceLog.S.wouldTrace()) {
				  TraceLog.S("[SingleDisjunction] Adding new outer condition "	+ outerCondition);
				}

				// A new disjunction holds only the returned filter, leaving the original
				// disjunction untouched.
				d = new Disjunction();
				d.addCondition(new WhereExpressionNode(outerCondition));
				outerWhereClause.addDisjunction(d);
			}
		}

		// For mixed disjunctions each condition is rewritten in place in its position, so the OR
		// between them is kept.
		for (int i = 0; (disjunctionsToRewriteMulti != null) && (i < disjunctionsToRewriteMulti.size()); i++) {
			d = (Disjunction) disjunctionsToRewriteMulti.get(i);

			// d2 collects the rewritten conditions of one disjunction in their original order.
			Disjunction d2 = new Disjunction();
			Node condition;
			for (int j = 0; j < d.getConditionsCount(); j++) {
				condition = d.getCondition(j).getNode();

				// simple predicate
				if (!condition.containsQuantifierPredicate() && !condition.containsSetPredicate()) {
					// Plain conditions are re-indexed to flattened positions in the chain's
					// output; their table binding is fixed later by replaceFromNodeInAllVariables.
					d2.addCondition(new WhereExpressionNode(rewriteOuterAnalysedNode(condition, fromClauseLength, outerQuery)));
				}
				// quantitative subquery
				else {
					// ignore the conditions we cannot rewrite
					outerCondition = rewriteQuantitativeSubQueries(outerQuery, fromClauseLength, condition);
					if (outerCondition != null) {
						if (TraceLog.S.wouldTrace()) {
						  TraceLog.S("[MultiDisjunction] Adding new outer condition "
											+ outerCondition);
						}
						d2.addCondition(new WhereExpressionNode(outerCondition));
					}
				}
			}

			// The disjunction is added even if some of its conditions produced no result.
			outerWhereClause.addDisjunction(d2);
		}

		// The outer WHERE holds only the filters produced by the rewrite; the other conditions sit
		// in the inner query.
		outerQuery.setWhereClause(outerWhereClause);
		
		// After the chain is built, FROM node 0 is the topmost LOJ, so every outer variable is
		// re-pointed to it.
		replaceFromNodeInAllVariables(outerQuery);

		if (TraceLog.S.wouldTrace()) {
		  TraceLog.S("Rewritten query is \n" + outerQuery);
		}
		return outerQuery;
	}
		
	/**
	 * Builds a QueryNodeMetadataImpl whose entries follow the list order, so list position i
	 * becomes column i of the node.
	 */
	private void setMetadata(AnalysedTermImpl node, List columnMetadata) {
		QueryNodeMetadata metadata = new QueryNodeMetadataImpl(columnMetadata.size());
		for (int i = 0; i < columnMetadata.size(); i++) {
			metadata.setColumnMetaData((ColumnMetaData)columnMetadata.get(i), i);
		}
		node.setMetaData(metadata);
	}

	/**
	 * Returns the rewritten predicate tree; the root itself is returned replaced when the whole
	 * predicate was a subquery predicate.
	 */
	private Node rewriteQuantitativeSubQueries(AnalysedTermImpl term, int[] fromClauseLengths,
            Node predicateToRewrite) throws AnalyserSemanticInternalError {
        // Breadth-first walk over the predicate tree: every IN, quantified comparison
        // or EXISTS node found is rewritten into an LOJ and replaced by its additional condition.
        List<Node> nodes = new ArrayList<Node>();
        // Nodes are taken from the front of the list, giving a breadth-first order.
        nodes.add(predicateToRewrite);

        Node root = predicateToRewrite;
        while (!nodes.isEmpty()) {
            Node result;
            // remove(0) takes the oldest entry, so parents are handled before their children.
            Node currentNode = nodes.remove(0);

            Node predicateNode = null;

            int type = currentNode.getType();
            
            result = null;
            
            // For IN the IN node itself is the predicate and its right child holds the subquery.
            if (type == Node.IN_QUERY || type == Node.NOT_IN_QUERY) {
                predicateNode = currentNode;
                result = rewriteQuantitativeSubQuery(term, fromClauseLengths, predicateNode, currentNode);
            }
            
            else if (type == Node.ANY || type == Node.SOME || type == Node.ALL) {
                // For ANY, SOME and ALL the quantifier sits under the predicate node, which is its
                // parent and is what gets replaced.
                predicateNode = currentNode.getParent();
                result = rewriteQuantitativeSubQuery(term, fromClauseLengths, predicateNode, currentNode);
            }
            
            else if (type == Node.EXISTS || type == Node.NOT_EXISTS) {
                // For EXISTS the parent of the EXISTS node is the predicate that is replaced.
                predicateNode = currentNode.getParent();
                result = rewriteQuantitativeSubQuery(term, fromClauseLengths, predicateNode,currentNode);
            }
           
            // A replaced predicate that is the root or has no parent becomes the new root;
            // otherwise its parent takes the replacement in its place.
            if (result != null) {
                if (predicateNode.getParent() == null || root == predicateNode) {
                    root = result;
                } else {
                    predicateNode.getParent().replace(predicateNode, result);
                }
            }
            
            // add all children in queue
            int count = currentNode.getNumberOfChildren();
            // The children of the current node are queued whether or not it was replaced.
            for (int c = 0; c < count; c++) {
                nodes.add(currentNode.getChild(c));
            }
        }
        return root;
    }
	
	/**
	 * Works out the predicate code and the subquery node from the shape of the predicate, then
	 * hands over to rewritePredicate, which builds the LOJ and returns the filter condition.
	 */
	private Node rewriteQuantitativeSubQuery(AnalysedTermImpl term, int[] fromClauseLengths, Node predicateNode, Node quantitativeQueryNode) {

		int predicateType = -1;
		
		QueryNode queryNode = null;
		
		// IN and NOT IN read the subquery from child 1 of the predicate node.
		if (quantitativeQueryNode.getType() == Node.IN_QUERY || quantitativeQueryNode.getType() == Node.NOT_IN_QUERY) {
			if (quantitativeQueryNode.getType() == Node.IN_QUERY) {
				predicateType = IN;
			}
			else {
				predicateType = NOT_IN;
			}
			// For IN, predicateNode and quantitativeQueryNode are the same node.
			queryNode = predicateNode.getChild(1).getQueryNode();
		}
		else if (quantitativeQueryNode.getType() == Node.ALL || quantitativeQueryNode.getType() == Node.ANY || quantitativeQueryNode.getType() == Node.SOME) {
			// The quantifier's child 0 is the comparison; its operator chooses the code, with <=
			// and < sharing one code and >= and > another.
			if (quantitativeQueryNode.getType() == Node.ALL) {
				switch (quantitativeQueryNode.getChild(0).getType()) {
                    case Node.EQUAL:
                        predicateType = ALL_EQUAL;
                        break;
                    case Node.NOT_EQUAL:
                        predicateType = ALL_NOT_EQUAL;
                        break;
                    case Node.LESS_EQUAL:
                    case Node.LESS_THAN:
                        predicateType = ALL_LESS;
                        break;
                    case Node.GREATER_EQUAL:
                    case Node.GREATER_THAN:
                        predicateType = ALL_GREATER;
                        break;
                    default:
                        break;
				}

				// Child 1 of the comparison holds the subquery; child 0 is the compared left
				// value.
				queryNode = quantitativeQueryNode.getChild(0).getChild(1).getQueryNode(); // right sub query
			}
			else {
				switch (quantitativeQueryNode.getChild(0).getType()) {
    				case Node.EQUAL:
    				   predicateType = ANY_EQUAL;
    				   break;
    				case Node.NOT_EQUAL:
                       predicateType = ANY_NOT_EQUAL;
    				    break;
    				case Node.LESS_EQUAL:
    				case Node.LESS_THAN:
                        predicateType = ANY_LESS;
                        break;
    				case Node.GREATER_EQUAL:
    				case Node.GREATER_THAN:
                        predicateType = ANY_GREATER;
                        break;
    				default:
    				    break;
                }
				queryNode = quantitativeQueryNode.getChild(0).getChild(1).getQueryNode(); // right sub query
			}
		}

		else if (quantitativeQueryNode.getType() == Node.EXISTS || quantitativeQueryNode.getType() == Node.NOT_EXISTS) {
			// EXISTS holds its subquery directly as child 0.
			if (quantitativeQueryNode.getType() == Node.NOT_EXISTS) {
				predicateType = NOT_EXISTS;
			}
			else {
				predicateType = EXISTS;
			}
			queryNode= quantitativeQueryNode.getChild(0).getQueryNode();  // right sub query
		}
		// A subquery that is not a plain query, or uses aggregates or DISTINCT, is wrapped in a
		// plain SELECT of all its columns, since rewriteSubquery adds its own DISTINCT or
		// aggregates to it.
		if (queryNode.getType() != QueryNode.QUERY || ((AnalysedTermImpl) queryNode).hasAggregates() || ((AnalysedTermImpl) queryNode).getDistinct()) {
			if (TraceLog.S.wouldTrace()) {
			  TraceLog.S("Right subquery of the " + getStringByType(predicateType) + " predicate is not a simple PSJ query, transform it");
			}
			queryNode = transformQueryInSFW(queryNode);
		}

		// predicateNode is passed as the old condition, from which setOnCondition takes the left
		// operand.
		return rewritePredicate(predicateType, term, fromClauseLengths, queryNode, predicateNode);
	}

	/**
	 * Builds the LOJ of the current chain top with the reshaped subquery, makes it FROM node 0 of
	 * the outer query and returns the filter that replaces the predicate.
	 */
	private Node rewritePredicate(int type, AnalysedTermImpl term, int[] fromClauseLengths, QueryNode subQuery, 
	                              Node oldCondition) {

	    // Node to be returned in 'where' part of main query.
		// Depends on type of quantified predicate.
		Node additionalCondition;

		if (TraceLog.S.wouldTrace()) {
		  TraceLog.S("Transforming right subquery\n" + subQuery);
		}
		// The subquery is reshaped per predicate code: DISTINCT values, a marker column, or
		// aggregate columns.
		subQuery = rewriteSubquery(type, (AnalysedTermImpl)subQuery);
		
		if (TraceLog.S.wouldTrace()) {
		  TraceLog.S("Into right subquery\n" + subQuery);
		  TraceLog.S("Constructing new LOJ: left part is the top of the old chain, right part is the rewritten subquery");
		}
		// A generated alias such as IN_SubQuery_1 names the right side when it has none.
		if (subQuery.getAlias() == null) { 
			subQuery.setAlias(getAliasString(type)); 
		}
		// A left outer join keeps every left row; a missing match shows as NULL right columns,
		// which the filter tests.
		OuterJoinNodeImpl outerJoinNode = new OuterJoinNodeImpl(ParsedSQL.OUTERJOIN_LEFT);

		// SelectClauseTerm for outerJoinNode are all columns of left and right of LOJ
		QueryNode leftNode = term.getFromClauseNode(0);
		// The LOJ selects all left columns followed by all right columns, so right column k sits
		// at position leftCount + k.
		SelectClauseTerm newSelectTerm = null;
		// Left columns use table index 0.
		for (int j = 0; j < leftNode.getMetaData().getColumnCount(); j++) {
			newSelectTerm = new SelectClauseTerm(createNodeVariable(leftNode, 0, j));
			outerJoinNode.addSelectClauseTerm(newSelectTerm);
		}
		// Right columns use table index 1.
		for (int j = 0; j < subQuery.getMetaData().getColumnCount(); j++) {
			newSelectTerm = new SelectClauseTerm(createNodeVariable(subQuery, 1, j));
			outerJoinNode.addSelectClauseTerm(newSelectTerm);
		}

        // The left side is the previous chain top, so each new LOJ nests the earlier ones.
        outerJoinNode.setLeftOperations(leftNode);
        outerJoinNode.setRightOperations(subQuery);

        // Redirect the old chain. 
        // To the left we get previous elements of the from clause.
        // Right gets currently analyzed quantitative predicate from Where Clause.
        term.replaceFromClauseTerm(0, outerJoinNode);
        
        // Now we add the ON condition from the old predicate
        setOnCondition(type, oldCondition, fromClauseLengths, outerJoinNode);
        
        // The ON clause is set before the filter is built; EXISTS and NOT EXISTS get no ON clause.
        if (TraceLog.S.wouldTrace()) {
          TraceLog.S("ON condition for new LOJ is " + outerJoinNode.getWhereClause());
        }
        
		// The filter tests one column of the right side, chosen by the predicate code.
		additionalCondition = getAdditionalCondition(type, outerJoinNode);
		
		return additionalCondition;
	}

	/**
	 * Pre-increments the shared counter, so the first alias of an instance for IN is
	 * "IN_SubQuery_1".
	 */
	private String getAliasString(int type) {
		increment++;
		return getStringByType(type) + ALIAS_SUFFIX + increment;
	}
	
	/**
	 * Returns null for a code outside the list, e.g. -1 from an unmatched comparison.
	 */
	private String getStringByType(int type) {
		String typeString;

		switch (type) {
			case IN : typeString = "IN"; break;

			case NOT_IN : typeString = "NOT_IN"; break;

			case EXISTS : typeString = "EXISTS"; break;

			case NOT_EXISTS : typeString = "NOT_EXISTS"; break;

			case ALL_EQUAL : typeString = "ALL_EQUAL"; break;

			case ALL_NOT_EQUAL : typeString = "ALL_NOT_EQUAL"; break;

			case ALL_LESS : typeString = "ALL_LESS"; break;

			case ALL_GREATER : typeString = "ALL_GREATER"; break;

			case ANY_EQUAL : typeString = "ANY_EQUAL"; break;

			case ANY_NOT_EQUAL : typeString = "ANY_NOT_EQUAL"; break;

			case ANY_LESS : typeString = "ANY_LESS"; break;

			case ANY_GREATER : typeString = "ANY_GREATER"; break;

			default : typeString = null;
		}

		return typeString;
	}

	/**
	 * Reshapes the subquery so that one LOJ row per left row carries what the filter needs:
	 * DISTINCT values, a marker column, or aggregates with COUNT columns.
	 */
	private QueryNode rewriteSubquery(int type, AnalysedTermImpl subQuery) {

		// IN and = ANY join on equality; DISTINCT removes repeated values so the join does not
		// repeat left rows.
		if ((type == IN) || (type == ANY_EQUAL)) {
			subQuery.setDistinct(true);

			return subQuery;
		}

		if ((type == NOT_IN) || (type == ALL_NOT_EQUAL)) {
			// add a constant column which is NULL when the outer join finds no match
			subQuery.addSelectClauseTerm(new SelectClauseTerm(createIntegerConstant("1")));
			// The rebuilt metadata keeps column 0 and adds the marker column, so it assumes the
			// subquery's value is its first column.
			List columnMetadata = new ArrayList();
			columnMetadata.add(new ColumnMetaData(subQuery.getMetaData().getColumnName(0),
													subQuery.getMetaData().getColumnType(0),
													subQuery.getMetaData().getColumnSize(0),
													subQuery.getMetaData().getColumnScale(0),
													subQuery.getMetaData().getColumnInputStatus(0)));
			columnMetadata.add(new ColumnMetaData("oneInteger", WrapperTypes.INTEGER,
													LSJdbcHelper.wrapperTypeColumnSize(WrapperTypes.INTEGER, -1),
													LSJdbcHelper.wrapperTypeScale(WrapperTypes.INTEGER, -1),
													InputStatus.NONE));
			setMetadata(subQuery, columnMetadata);
			// The subquery is wrapped and DISTINCT applied to the wrapper, so the value and marker
			// pairs are unique.
			subQuery = (AnalysedTermImpl) transformQueryInSFW(subQuery);
			subQuery.setDistinct(true);

			return subQuery;
		}

		// The remaining codes need aggregates, so a new query over the same FROM and WHERE
		// replaces the original SELECT list.
		AnalysedTermImpl newQuery = new AnalysedTermImpl();
		// moving the source object to the from clause of the new query
		for (int i = 0; i < subQuery.getFromClauseTermsCount(); i++) {
			// FROM nodes are moved over as the same objects.
			newQuery.addFromClauseNode(subQuery
					.getFromClauseNode(i));
		}
		// adding where clause for the moved object
		if (subQuery.getWhereClause() != null) {
			// The WHERE clause object is shared with the original subquery.
			newQuery.setWhereClause(subQuery.getWhereClause());
		}
		List columnMetadata = new ArrayList();
		SelectClauseTerm newSelectTerm = new SelectClauseTerm();

		// Column 0's expression is the subquery value; aggregates are computed over it.
		Node column0Expression = (Node) ((SelectClauseTerm) subQuery
				.getSelectClauseTerm(0)).getExpression();		
		AggregateVariableImpl agg = null;
		Node aggNode = null;

		if ((type == ANY_LESS) || (type == ANY_GREATER)) {
			// a single aggregate of the subquery column is compared with the left value
			agg = new AggregateVariableImpl(column0Expression, (type == ANY_LESS) ? AggregateFunction.MAX : AggregateFunction.MIN, false);
			// For < ANY the subquery MAX is compared, for > ANY the MIN; an empty subquery gives a
			// NULL aggregate, so no ON match and the filter drops the row.
			aggNode = new Node(agg, Node.AGGREGATE);
			try {
				aggNode.setResultType(AggregateFunction.getResultType(
								(type == ANY_LESS) ? AggregateFunction.MAX : AggregateFunction.MIN, column0Expression
										.getResultType()));
				agg.setResultType(aggNode.getResultType());
			} catch (LeSelectException e) {
				TraceLog.Error(e, "Error:");
			}
			newSelectTerm.setAnalysedExpressionTree(aggNode);
			newQuery.addSelectClauseTerm(newSelectTerm);
			columnMetadata.add(createMetadata(agg));
			setMetadata(newQuery, columnMetadata);

			return newQuery;
		}

		// For <> ANY the right side holds MAX(value) and COUNT(DISTINCT value); two or more
		// distinct values always give some unequal value, otherwise the left value must differ
		// from the MAX.
		if (type == ANY_NOT_EQUAL) {
			// aggregate of the subquery column and the count of its distinct values
			agg = new AggregateVariableImpl(column0Expression, AggregateFunction.MAX, false);
			aggNode = new Node(agg, Node.AGGREGATE);
			try {
				aggNode.setResultType(AggregateFunction.getResultType(AggregateFunction.MAX, column0Expression.getResultType()));
				agg.setResultType(aggNode.getResultType());
			} catch (LeSelectException e) {
				TraceLog.Error(e, "Error:");
			}
			newSelectTerm.setAnalysedExpressionTree(aggNode);
			newQuery.addSelectClauseTerm(newSelectTerm);
			columnMetadata.add(createMetadata(agg));

			newSelectTerm = new SelectClauseTerm();
			// The third constructor argument true makes this COUNT distinct, as used in the ON
			// condition of ANY_NOT_EQUAL.
			agg = new AggregateVariableImpl(column0Expression.duplicate(), AggregateFunction.COUNT, true);
			aggNode = new Node(agg, Node.AGGREGATE);
			try {
				aggNode.setResultType(AggregateFunction.getResultType(AggregateFunction.COUNT, column0Expression.getResultType()));
				agg.setResultType(aggNode.getResultType());
			} catch (LeSelectException e) {
				TraceLog.Error(e, "Error:");
			}
			newSelectTerm.setAnalysedExpressionTree(aggNode);
			newQuery.addSelectClauseTerm(newSelectTerm);
			columnMetadata.add(createMetadata(agg));
			setMetadata(newQuery, columnMetadata);

			return newQuery;
		}

		// COUNT(*)
		Constant star = new Constant(WrapperTypes.STRING, "*");
		// COUNT(*) is built from a string constant "*" as the aggregate input.
		Node starNode = new Node(star, Node.CONSTANT);
		starNode.setResultType(star.getType());
		AggregateVariableImpl countStar = new AggregateVariableImpl(starNode, AggregateFunction.COUNT, false);
		Node aggCountStarNode = new Node(countStar, Node.AGGREGATE);
		// If the result type cannot be resolved, the error is traced and the type stays
		// WrapperTypes.NULL.
		int aggType = WrapperTypes.NULL;
		try {
			aggType = AggregateFunction.getResultType(AggregateFunction.COUNT, starNode.getResultType());
		} catch (LeSelectException e) {
			TraceLog.Error(e, "Error:");
		}
		aggCountStarNode.setResultType(aggType);
		countStar.setResultType(aggType);

		// EXISTS and NOT EXISTS need only the row count of the subquery, compared with 0 in the
		// filter.
		if ((type == NOT_EXISTS) || (type == EXISTS)) {
			newSelectTerm.setAnalysedExpressionTree(aggCountStarNode);
			newQuery.addSelectClauseTerm(newSelectTerm);
			columnMetadata.add(createMetadata(countStar));
			setMetadata(newQuery, columnMetadata);
			return newQuery;
		}

		// Only a code outside the listed ones, such as -1 from an unmatched comparison operator,
		// reaches this return with the subquery unchanged.
		if ((type != ALL_LESS) && (type != ALL_GREATER) && (type != ALL_EQUAL)) {
			return subQuery;
		}

		// ALL_GREATER takes MAX and ALL_LESS and ALL_EQUAL take MIN; the comparison against this
		// single value replaces the comparison with every row.
		agg = new AggregateVariableImpl(column0Expression, (type == ALL_GREATER) ? AggregateFunction.MAX : AggregateFunction.MIN, false);
		aggNode = new Node(agg, Node.AGGREGATE);
		try {
			aggNode.setResultType(AggregateFunction.getResultType(
							(type == ALL_GREATER) ? AggregateFunction.MAX : AggregateFunction.MIN, column0Expression
									.getResultType()));
			agg.setResultType(aggNode.getResultType());
		} catch (LeSelectException e) {
			TraceLog.Error(e, "Error:");
		}
		newSelectTerm.setAnalysedExpressionTree(aggNode);
		newQuery.addSelectClauseTerm(newSelectTerm);
		columnMetadata.add(createMetadata(agg));

		// For = ALL the MIN is followed by the MAX, so the left value must equal both; the ternary
		// yields MAX here.
		if (type == ALL_EQUAL) {
			// Column order for ALL_EQUAL is MIN, MAX, COUNT(*), COUNT(value); for ALL_LESS and
			// ALL_GREATER it is the aggregate, COUNT(*), COUNT(value).
			agg = new AggregateVariableImpl(column0Expression
					.duplicate(), (type == ALL_GREATER) ? AggregateFunction.MIN : AggregateFunction.MAX, false);
			aggNode = new Node(agg, Node.AGGREGATE);
			try {
				aggNode.setResultType(AggregateFunction.getResultType(
								(type == ALL_GREATER) ? AggregateFunction.MIN : AggregateFunction.MAX, column0Expression
										.getResultType()));
				agg.setResultType(aggNode.getResultType());
			} catch (LeSelectException e) {
				TraceLog.Error(e, "Error:");
			}
			newSelectTerm = new SelectClauseTerm(aggNode);
			newQuery.addSelectClauseTerm(newSelectTerm);
			columnMetadata.add(createMetadata(agg));
		}
		// add COUNT(*)
		newSelectTerm = new SelectClauseTerm(aggCountStarNode);
		// COUNT(*) detects an empty subquery, for which an ALL predicate holds.
		newQuery.addSelectClauseTerm(newSelectTerm);
		// The column is named after the aggregate function with "_*" appended.
		columnMetadata.add(new ColumnMetaData(AggregateFunction.getName(countStar.getAggregateFunction()) + "_*",
                                             aggCountStarNode.getResultType(),
                                             aggCountStarNode.getResultSize(),
                                             aggCountStarNode.getResultScale(),
                                             InputStatus.NONE));

		// add COUNT(column_0)
		newSelectTerm = new SelectClauseTerm();
		// COUNT(value) skips NULLs; unequal to COUNT(*) means the subquery returned a NULL.
		agg = new AggregateVariableImpl(column0Expression.duplicate(), AggregateFunction.COUNT, false);
		aggNode = new Node(agg, Node.AGGREGATE);
		try {
			aggNode.setResultType(AggregateFunction.getResultType(AggregateFunction.COUNT,
							column0Expression.getResultType()));
			agg.setResultType(aggNode.getResultType());
		} catch (LeSelectException e) {
			TraceLog.Error(e, "Error:");
		}
		newSelectTerm.setAnalysedExpressionTree(aggNode);
		newQuery.addSelectClauseTerm(newSelectTerm);
		columnMetadata.add(createMetadata(agg));

		// Metadata order matches the SELECT order, which setOnCondition relies on when reading
		// columns 0 to 3.
		setMetadata(newQuery, columnMetadata);

		return newQuery;
	}

	/**
	 * Builds the filter for the outer WHERE from one right column of the LOJ, addressed as
	 * position leftCount + k among the LOJ's columns.
	 */
	private Node getAdditionalCondition(int type, OuterJoinNodeImpl outerJoinNode) {
		Node additionalCondition = null;
		Node leftNodeVariable = null;
	
		// The tested column is the first, second or third column of the right side of the LOJ
		switch (type) {
		  // These codes test the first right column: the value, the MAX or MIN, or COUNT(*) for
		  // EXISTS.
		  case IN :
		  case EXISTS :
		  case NOT_EXISTS :
		  case ANY_EQUAL :
		  case ANY_NOT_EQUAL :
		  case ANY_LESS :
		  case ANY_GREATER:
			  leftNodeVariable = createNodeVariable(outerJoinNode, 0, outerJoinNode.getLeftOperations().getMetaData().getColumnCount());
			  break;
		  // NOT IN and <> ALL test the marker column, and ALL_LESS and ALL_GREATER test COUNT(*),
		  // all at position leftCount + 1.
		  case NOT_IN :
		  case ALL_NOT_EQUAL:
		  case ALL_LESS :
		  case ALL_GREATER:
			  leftNodeVariable = createNodeVariable(outerJoinNode, 0, outerJoinNode.getLeftOperations().getMetaData().getColumnCount() + 1);
              break;
		  // For = ALL COUNT(*) is the third right column, after MIN and MAX.
		  case ALL_EQUAL:
			  leftNodeVariable = createNodeVariable(outerJoinNode, 0, outerJoinNode.getLeftOperations().getMetaData().getColumnCount() + 2);
			  break;
		  default:
			  break;
		}

		// After the LOJ with a single aggregate row, COUNT(*) > 0 means rows exist and = 0 means
		// none.
		if ((type == EXISTS) || type == NOT_EXISTS) {
			Node zeroNode = createIntegerConstant("0"); 

			if (type == EXISTS) {
				additionalCondition = new Node(Node.GREATER_THAN, leftNodeVariable, zeroNode);
			}
			else {
				additionalCondition = new Node(Node.EQUAL, leftNodeVariable, zeroNode);
			}
		}
		else {
			// For the other codes, a NULL tested column means the ON condition found no match.
			Node nullNode = createNullConstant();

			// NOT IN and <> ALL keep only rows without a match, where the marker column is NULL;
			// the other codes keep matched rows.
			if ((type == NOT_IN) || type == ALL_NOT_EQUAL) {
				additionalCondition = new Node(Node.IS_NULL, leftNodeVariable, nullNode);
			}
			else {
				additionalCondition = new Node(Node.IS_NOT_NULL, leftNodeVariable, nullNode);
			}
		}
		additionalCondition.setResultType(WrapperTypes.BOOLEAN);
		
		return additionalCondition;
	}
	
	/**
	 * Builds the ON clause from the old predicate's left operand and the right columns; the layout
	 * of those columns follows rewriteSubquery.
	 */
	private void setOnCondition(int type, Node oldCondition, int[] fromClauseLengths, OuterJoinNodeImpl outerJoinNode) {

		// From the old predicate oldCondition we extract the relationship between columns
		// and build the new condition. The result is set to ON clause of 'outerJoinNode'.
		Conjunction c = new Conjunction();
		Disjunction d = new Disjunction();
		
		Node onClause = null;
		
		Node right0VarNode = null;
		Node right1VarNode = null;
		Node right2VarNode = null;
		Node right3VarNode = null;

		Node orNode = null;
		Node otherNode = null;

		// The fall-through creates variables for columns 0 up to count - 1; e.g. with 3 right
		// columns right0 to right2 are set and right3 stays null.
		int nbRightColumns = outerJoinNode.getRightOperations().getMetaData().getColumnCount();
		// falls through on purpose: every column up to nbRightColumns gets a variable
		switch(nbRightColumns) {
			case 4:
			    right3VarNode = createNodeVariable(outerJoinNode.getRightOperations(), 1, 3);
			case 3:
	            right2VarNode = createNodeVariable(outerJoinNode.getRightOperations(), 1, 2);
			case 2:
	            right1VarNode = createNodeVariable(outerJoinNode.getRightOperations(), 1, 1);
			case 1:
	            right0VarNode = createNodeVariable(outerJoinNode.getRightOperations(), 1, 0);
	            break;
			default:
				break;
		}
		
		// Now we have all the right-side columns available so we can construct the ON condition.
		
		Node leftCondition = null;
		// Each code reads its left operand from a different depth of the old predicate, matching
		// the shapes found in rewriteQuantitativeSubQuery.
		switch (type) {
		case IN :
		case NOT_IN :
			// oldCondition.getChild(0): the left part of the condition to extract
			leftCondition = rewriteOuterAnalysedNode(oldCondition.getChild(0), fromClauseLengths, outerJoinNode.getLeftOperations());
			onClause = new Node(Node.EQUAL, leftCondition, right0VarNode);
			break;
		case EXISTS :
		case NOT_EXISTS :
			// no ON condition is added
			return;
		case ALL_EQUAL:
			// The left operand is child 0 of the comparison under the ALL node.
			leftCondition = rewriteOuterAnalysedNode(oldCondition.getChild(0).getChild(0).getChild(0), fromClauseLengths, outerJoinNode.getLeftOperations());

			// the right side holds two aggregates of the column, COUNT(*) and COUNT(column):
			//
			// ON (a = agg0 OR count(*) = 0) AND (a = agg1 OR count(*) = 0) AND (count(*) = count(column) OR count(*) = 0)
			orNode = new Node(Node.EQUAL, right2VarNode, createIntegerConstant("0"));
			orNode.setResultType(WrapperTypes.BOOLEAN);
			otherNode = new Node(Node.EQUAL, leftCondition, right0VarNode);
			otherNode.setResultType(WrapperTypes.BOOLEAN);
			d.addCondition(new WhereExpressionNode(otherNode));
			d.addCondition(new WhereExpressionNode(orNode));
			c.addDisjunction(d);

			// The left operand is duplicated so that each condition owns its own node.
			otherNode = new Node(Node.EQUAL, leftCondition.duplicate(), right1VarNode);
			otherNode.setResultType(WrapperTypes.BOOLEAN);
			d = new Disjunction();
			d.addCondition(new WhereExpressionNode(otherNode));
			d.addCondition(new WhereExpressionNode(orNode.duplicate()));
			c.addDisjunction(d);

			// COUNT(*) = COUNT(value) fails when the subquery returned a NULL; then no match, NULL
			// COUNT(*) after the LOJ, and the filter drops the row.
			otherNode = new Node(Node.EQUAL, right2VarNode, right3VarNode);
			otherNode.setResultType(WrapperTypes.BOOLEAN);
			d = new Disjunction();
			d.addCondition(new WhereExpressionNode(otherNode));
			d.addCondition(new WhereExpressionNode(orNode.duplicate()));
			c.addDisjunction(d);
			
			outerJoinNode.setWhereClause(c);
			return;
 
		case ALL_NOT_EQUAL :
			// oldCondition.getChild(0).getChild(0) is the extracted comparison
			leftCondition = rewriteOuterAnalysedNode(oldCondition.getChild(0).getChild(0).getChild(0), fromClauseLengths, outerJoinNode.getLeftOperations());
		    onClause = new Node(Node.EQUAL, leftCondition, right0VarNode);
			break;			

		case ALL_LESS : 
		case ALL_GREATER : 
			// With an empty subquery COUNT(*) is 0, every OR holds, the row matches and the IS NOT
			// NULL filter keeps it.
			leftCondition = rewriteOuterAnalysedNode(oldCondition.getChild(0).getChild(0).getChild(0), fromClauseLengths, outerJoinNode.getLeftOperations());
			// ON (a op agg OR count(*) = 0) AND (count(*) = count(column) OR count(*) = 0)
		    orNode = new Node(Node.EQUAL, right1VarNode, createIntegerConstant("0"));
			orNode.setResultType(WrapperTypes.BOOLEAN);

			// The original operator, including whether it is strict, is reused against MIN or MAX;
			// e.g. a < ALL {3, 5} becomes a < 3.
			otherNode = new Node(oldCondition.getChild(0).getChild(0).getType(), leftCondition, right0VarNode);
			otherNode.setResultType(WrapperTypes.BOOLEAN);
			d.addCondition(new WhereExpressionNode(otherNode));
			d.addCondition(new WhereExpressionNode(orNode));
			c.addDisjunction(d);
			
			// Here COUNT(*) and COUNT(value) are right columns 1 and 2.
			otherNode = new Node(Node.EQUAL, right1VarNode, right2VarNode);
			otherNode.setResultType(WrapperTypes.BOOLEAN);
			d = new Disjunction();
			d.addCondition(new WhereExpressionNode(otherNode));
			d.addCondition(new WhereExpressionNode(orNode.duplicate()));
			c.addDisjunction(d);

			outerJoinNode.setWhereClause(c);
			return;

		case ANY_EQUAL : 
			// Equality against the DISTINCT values; a match leaves the value column non-NULL for
			// the filter.
			leftCondition = rewriteOuterAnalysedNode(oldCondition.getChild(0).getChild(0).getChild(0), fromClauseLengths, outerJoinNode.getLeftOperations());
			onClause = new Node(Node.EQUAL, leftCondition, right0VarNode);
			break;

		case ANY_NOT_EQUAL :
			leftCondition = rewriteOuterAnalysedNode(oldCondition.getChild(0).getChild(0).getChild(0), fromClauseLengths, outerJoinNode.getLeftOperations());
			// ON (count(distinct column) compared with 1 OR a <> agg) AND a is not null
			otherNode = new Node(Node.GREATER_THAN, right1VarNode, createIntegerConstant("1"));
			otherNode.setResultType(WrapperTypes.BOOLEAN);
			d.addCondition(new WhereExpressionNode(otherNode));
			otherNode = new Node(Node.NOT_EQUAL, leftCondition, right0VarNode);
			d.addCondition(new WhereExpressionNode(otherNode));
			c.addDisjunction(d);
			
			outerJoinNode.setWhereClause(c);

			// A NULL left value never satisfies <> ANY, so it is excluded in the ON clause.
			Node additionalCondition = new Node(Node.IS_NOT_NULL, leftCondition.duplicate(), createNullConstant());
			additionalCondition.setResultType(WrapperTypes.BOOLEAN);
			d = new Disjunction();
			d.addCondition(new WhereExpressionNode(additionalCondition));
			c.addDisjunction(d);
			return;
			
		case ANY_LESS :
		case ANY_GREATER :
			leftCondition = rewriteOuterAnalysedNode(oldCondition.getChild(0).getChild(0).getChild(0), fromClauseLengths, outerJoinNode.getLeftOperations());
			// oldCondition.getChild(0).getChild(0) is the extracted comparison
			onClause = new Node(oldCondition.getChild(0).getChild(0).getType(), leftCondition, right0VarNode);
			break;
		default:
			break;
		}

		// Only codes that did not build their clause above fall through here; a null clause leaves
		// the LOJ without ON condition.
		if (onClause == null) { return; }
		onClause.setResultType(WrapperTypes.BOOLEAN);
		d.addCondition(new WhereExpressionNode(onClause));		
		// for NOT_IN and ALL_NOT_EQUAL, NULL values on either side also match
		if ((type == NOT_IN) || (type == ALL_NOT_EQUAL)) {
			// NOT IN and <> ALL also count a NULL on either side as a match, so such rows get a
			// non-NULL marker and the IS NULL filter drops them.
			Node nullNode;
			nullNode = createNullConstant();
			Node additionalCondition = new Node(Node.IS_NULL, leftCondition.duplicate(), nullNode);
            additionalCondition.setResultType(WrapperTypes.BOOLEAN);
            d.addCondition(new WhereExpressionNode(additionalCondition));
            
            // The right value variable is duplicated while the same NULL constant node is used in
            // both IS NULL tests.
            additionalCondition = new Node(Node.IS_NULL, right0VarNode.duplicate(), nullNode);
            additionalCondition.setResultType(WrapperTypes.BOOLEAN);
            d.addCondition(new WhereExpressionNode(additionalCondition));
		}
		c.addDisjunction(d);
		
		outerJoinNode.setWhereClause(c);
	}
	
	/**
	 * Returns true as soon as one condition of any disjunction contains a quantifier or set
	 * predicate.
	 */
	private boolean hasRewritablePredicates(Conjunction c) {
		Disjunction d;
		for (int i = 0; i < c.getConjunctsCount(); i++) {
			d = c.getDisjunction(i);
			Node node;
			for (int j = 0; j < d.getConditionsCount(); j++) {
				node = d.getCondition(j).getNode();
				if (node.containsQuantifierPredicate() || node.containsSetPredicate()) {
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Called after FROM node 0 was replaced, so variables built against the old node follow the
	 * new one.
	 */
	private void replaceFromNodeInAllVariables(AnalysedTermImpl term) {
		/* 
		Here we replace all the references to entities in 'term' by the single entity of its FROM clause,
		so that the SELECT, WHERE, GROUP BY and HAVING clauses point to the node currently in the FROM clause.
		Only applied when the FROM clause has exactly one node. */
		
		if (term.getFromClauseTermsCount() != 1) {
			// With several FROM nodes the owning node of a variable cannot be chosen from its
			// position alone.
			return;
		}
		
		// Only the owning node is changed; the column indexes must already be flattened positions
		// in this node.
		QueryNode fromNode = term.getFromClauseNode(0);

		for (int i = 0; i < term.getSelectClauseTermsCount(); i++) {
			SelectClauseTerm selectTerm = (SelectClauseTerm) term.getSelectClauseTerm(i);
			selectTerm.setAnalysedExpressionTree(replaceFromNodeInAnalysedNode((Node) selectTerm.getExpression(), fromNode));
		}
		Conjunction c = term.getWhereClause();
		for (int i = 0; (c != null) && i < c.getConjunctsCount(); i++) {
			Disjunction d = c.getDisjunction(i);
			for (int j = 0; j < d.getConditionsCount(); j++) {
				WhereExpressionNode whereExpressionNode = d.getCondition(j);
				whereExpressionNode.setNode(replaceFromNodeInAnalysedNode(whereExpressionNode.getNode(), fromNode));
			}
		}
		
		for (int i = 0; i < term.getGroupByAttributesCount(); i++) {
			((VariableImpl)term.getGroupByVariable(i)).setFromEntity(fromNode);
		}

		c = (Conjunction) term.getHavingClause();
		for (int i = 0; (c != null) && i < c.getConjunctsCount(); i++) {
			Disjunction d = c.getDisjunction(i);
			for (int j = 0; j < d.getConditionsCount(); j++) {
				WhereExpressionNode whereExpressionNode = d.getCondition(j);
				whereExpressionNode.setNode(replaceFromNodeInAnalysedNode(whereExpressionNode.getNode(), fromNode));
			}
		}
	}	
	
	/**
	 * Re-indexes variables in place to their flattened position, sets table index 0 and binds them
	 * to fromNode; other nodes are walked recursively.
	 */
	private Node rewriteOuterAnalysedNode(Node expression, int[] fromClauseLengths, QueryNode fromNode) {

		switch (expression.getType()) {
		case Node.CONSTANT:
		case Node.PARAMETER:
		case Node.AUTO_PARAMETER:
		    return expression;
		// The variable object is changed in place, so every expression sharing it sees the new
		// binding.
		case Node.VARIABLE:

		    VariableImpl variable = expression.getVariable();
			// rewriteIndex adds the column counts of all earlier FROM nodes to the column index.
			variable.setIndexInTable(rewriteIndex(variable.getIndexOfTable(),
							                      variable.getIndexInTable(),
												  fromClauseLengths));

			// After flattening there is a single table, so the table index becomes 0.
			variable.setIndexOfTable(0);
			variable.setFromEntity(fromNode);
			
			return expression;

		// Aggregate inputs are walked, so the aggregated column is re-indexed too.
		case Node.AGGREGATE: 
			Node newExpression = rewriteOuterAnalysedNode((Node) expression.getAggregateVariable().getInputNode(), fromClauseLengths, fromNode);
			expression.getAggregateVariable().setInputNode(newExpression);
			
			return expression;
			
		// Analytic function arguments, PARTITION BY and ORDER BY nodes are all re-indexed.
		case Node.ANALYTIC_FUNCTION:
			AnalyticFunctionImpl function = expression.getAnalyticFunction();
			for (int i = 0; i < function.getInputNodeCount(); i++) {
				function.setArgument(i,
						rewriteOuterAnalysedNode((Node) function.getInputNode(i), fromClauseLengths, fromNode));
			}
			for (int i = 0; i < function.getPartitionByAttributesCount(); i++) {
				function.setPartitionNode(i, rewriteOuterAnalysedNode(function.getPartitionByNode(i), fromClauseLengths, fromNode));
			}
			for (int i = 0; i < function.getAnalyticOrderByAttributesCount(); i++) {
				function.setOrderByNode(i, rewriteOuterAnalysedNode(function.getOrderByNode(i), fromClauseLengths, fromNode));
			}
			return expression;
		// Operators and other composite nodes are handled by recursing over their children.
		default:
			for (int i = 0; i < expression.getNumberOfChildren(); i++) {
				expression.setChild(i, rewriteOuterAnalysedNode(expression.getChild(i), fromClauseLengths, fromNode));
			}
			return expression;
		}
	}

	/**
	 * Same walk as rewriteOuterAnalysedNode but only re-binds the owning node, leaving indexes as
	 * they are.
	 */
	private Node replaceFromNodeInAnalysedNode(Node expression, QueryNode fromNode) {
		switch (expression.getType()) {
		case Node.CONSTANT:
		case Node.PARAMETER:
		case Node.AUTO_PARAMETER:
			return expression;
		// Constants and parameters are returned untouched.
		case Node.VARIABLE:
			VariableImpl variable = expression.getVariable();
			variable.setFromEntity(fromNode);
			return expression;
		case Node.AGGREGATE:
			Node newExpression = replaceFromNodeInAnalysedNode((Node) expression.getAggregateVariable().getInputNode(), fromNode);
			expression.getAggregateVariable().setInputNode(newExpression);
			return expression;
		case Node.ANALYTIC_FUNCTION:
			AnalyticFunctionImpl function = expression.getAnalyticFunction();
			for (int i = 0; i < function.getInputNodeCount(); i++) {
				function.setArgument(i,
						replaceFromNodeInAnalysedNode((Node) function.getInputNode(i), fromNode));
			}
			for (int i = 0; i < function.getPartitionByAttributesCount(); i++) {
				function.setPartitionNode(i, replaceFromNodeInAnalysedNode(function.getPartitionByNode(i), fromNode));
			}
			for (int i = 0; i < function.getAnalyticOrderByAttributesCount(); i++) {
				function.setOrderByNode(i, replaceFromNodeInAnalysedNode(function.getOrderByNode(i), 
						fromNode));
			}
			return expression;
		default:
			for (int i = 0; i < expression.getNumberOfChildren(); i++) {
				expression.setChild(i, replaceFromNodeInAnalysedNode(expression.getChild(i), fromNode));
			}
			return expression;
		}
	}

	/**
	 * Maps each aggregate and column in a HAVING condition to a column of the inner query: a match
	 * in selectList gives its index, otherwise the expression is appended to additionalList and
	 * placed after the selectClauseLength SELECT columns.
	 */
	private Node rewriteAggregateNode(QueryNode fromNode, Node expression, int selectClauseLength, ArrayList selectList, ArrayList additionalList) {
		int index;

		switch (expression.getType()) {
		case Node.CONSTANT:
		case Node.PARAMETER:
		case Node.AUTO_PARAMETER:
			return expression;
		case Node.AGGREGATE:
			// Lookup relies on Node equality; e.g. with 2 SELECT terms, a SUM(x) not among them
			// becomes index 0 in additionalList and inner column 2.
			String varName = AggregateFunction.getName(expression.getAggregateVariable().getAggregateFunction());

				// The aggregate is replaced by a new variable named after the function, e.g.
				// REF(SUM).
				index = selectList.indexOf(expression);
				if (index == -1) {
					index = additionalList.indexOf(expression);
					if (index == -1) {
						additionalList.add(expression);
						index = additionalList.size() - 1;
					}
					return createNodeVariable(fromNode, 0, selectClauseLength + index, expression.getResultType(), varName);
				}
				else {
					return createNodeVariable(fromNode, 0, index, expression.getResultType(), varName);
				}
		// Columns go through the same lookup as aggregates.
		case Node.VARIABLE:
			index = selectList.indexOf(expression);
			// if SELECT list doesn't have this column we need to add it
			if (index == -1) {
				index = additionalList.indexOf(expression);
				if (index == -1) {
					additionalList.add(expression);
					index = additionalList.size() - 1;
				}
				// The debug name is the qualified table name and column name.
				String varRefName = expression.getVariable().getQualifiedTableName() + "." + expression.getVariable().getColumnName();
				
				return createNodeVariable(fromNode, 
										      0,
										      selectClauseLength + index,
										  	  expression.getResultType(), 
										      varRefName);
			}
				
			// A column already in the SELECT list keeps its variable object, which is re-indexed
			// to that SELECT position.
			VariableImpl variable = expression.getVariable();          
			variable.setIndexInTable(index);
			variable.setIndexOfTable(0);
			variable.setFromEntity(fromNode);
			return expression;
			
		// Analytic functions yield null, which the caller stores as the condition node.
		case Node.ANALYTIC_FUNCTION:
			return null;
		default:
			break;
		}
		// Composite nodes are rewritten child by child with the shared lists.
		for (int i = 0; i < expression.getNumberOfChildren(); i++) {
			expression.setChild(i, rewriteAggregateNode(fromNode, expression.getChild(i), selectClauseLength, selectList, additionalList));
		}
		return expression;
	}
	
	/**
	 * Wraps a query node as FROM of a new SELECT that projects every column in order, so the
	 * result equals the input.
	 */
	private QueryNode transformQueryInSFW(QueryNode term) {
		
		// wraps the query in a SELECT of all its columns
		AnalysedTermImpl newFromClause = new AnalysedTermImpl();
		
		// Pre-increments the shared counter, e.g. "SFW_SubQuery_3" if two aliases were created
		// before.
		if (term.getAlias() == null) { term.setAlias("SFW_SubQuery_" + ++increment); }
		for (int i = 0; i < term.getMetaData().getColumnCount(); i++) {	
			Node projectionNode = createNodeVariable(term, 0, i);			
			SelectClauseTerm selectTerm = new SelectClauseTerm(projectionNode);
			newFromClause.addSelectClauseTerm(selectTerm);
		}
		
		newFromClause.addFromClauseNode(term);
		// The wrapper shares the wrapped node's metadata object, since the columns are the same.
		newFromClause.setMetaData(term.getMetaData());
		// The semantic is kept untouched
		return newFromClause;
	}
	
	/**
	 * Splits a query with HAVING: input stays as the inner query without HAVING, output selects
	 * input's original SELECT columns and takes the rewritten HAVING as its WHERE.
	 */
	private AnalysedTermImpl rewriteHavingQuery(AnalysedTermImpl input) {
		AnalysedTermImpl output = new AnalysedTermImpl();
		
		// Expressions in select clause (columns, aggregates etc).
		ArrayList selectVariableList = new ArrayList();
		// Additional expressions present in having clause which are not in select clause.
		ArrayList additionalVariableList = new ArrayList();
		
		QueryNodeMetadata originalMetadata = input.getMetaData();
		List innerMetadata = new ArrayList();
		// Original SELECT expressions are recorded in order, so their index equals their column
		// position in input.
		for (int i = 0; i < input.getSelectClauseTermsCount(); i++) {
			Node projectNode = (Node)input.getSelectClauseTerm(i).getExpression();
			selectVariableList.add(projectNode);
			innerMetadata.add(new ColumnMetaData(originalMetadata.getColumnName(i),
															projectNode.getResultType(), 
															originalMetadata.getColumnSize(i), 
															originalMetadata.getColumnScale(i),
															originalMetadata.getColumnInputStatus(i)));
		}

		Conjunction havingClause = (Conjunction) input.getHavingClause();

		// Each HAVING condition is rewritten against input's columns, adding missing expressions
		// to additionalVariableList.
		if (havingClause != null) {
			Conjunction outerWhereClause = new Conjunction();
			for (int i = 0; i < havingClause.getConjunctsCount(); i++) {
				Disjunction d = havingClause.getDisjunction(i);
				Disjunction newDisjunction = new Disjunction();
	
				for (int j = 0; j < d.getConditionsCount(); j++) {
					WhereExpressionNode condition = d.getCondition(j);
					// input is passed as fromNode, so the new variables refer to the inner query's
					// columns.
					WhereExpressionNode newCondition = new WhereExpressionNode(rewriteAggregateNode(input, condition.getNode(),
                                                                                input.getSelectClauseTermsCount(),
                                                                                selectVariableList,
                                                                                additionalVariableList));
					newDisjunction.addCondition(newCondition);
				}
								
				outerWhereClause.addDisjunction(newDisjunction);
			}
			// HAVING is removed from input after its conditions are rewritten, so it is not
			// applied twice.
			input.removeHavingClause();
			output.setWhereClause(outerWhereClause);
		}

		//filling
		for (int i = 0; i < selectVariableList.size(); i++) {
			// Only the original SELECT columns are projected, so the appended HAVING columns stay
			// hidden.
			Node projectNode = createNodeVariable(input, 0, i);
			SelectClauseTerm selectTerm = new SelectClauseTerm(projectNode);
			output.addSelectClauseTerm(selectTerm);
		}
		output.setMetaData(originalMetadata);


		// DISTINCT is done on the outer query.
		output.setDistinct(input.getDistinct());
		// DISTINCT on input would merge rows before the outer filter, so it is turned off there.
		input.setDistinct(false);		
		
		// output reads from input as its single FROM node.
		output.addFromClauseNode(input);

		// expressions used only in the having clause are added to the select clause of the inner query
		for (int i = 0; i < additionalVariableList.size(); i++) {
			Node projectNode = (Node)additionalVariableList.get(i);
			input.addSelectClauseTerm(new SelectClauseTerm(projectNode));
			// Metadata of appended columns takes type, size and scale from the appended expression
			// and a name from its position in the select list.
			innerMetadata.add(new ColumnMetaData("HAVING_" + (selectVariableList.size() + i),
																   projectNode.getResultType(),
																   projectNode.getResultSize(),
																   projectNode.getResultScale(),
																   InputStatus.NONE));
		}
		// Metadata is reset after the appends, so it lists the original columns plus the HAVING_
		// columns.
		setMetadata(input, innerMetadata);		
		
		additionalVariableList = null;		
		return output;
	}

	/**
	 * Sums the column counts of the FROM nodes before tableIndex and adds oldIndex; e.g. {3, 4,
	 * 2}, table 2, column 1 gives 3 + 4 + 1 = 8.
	 */
	private int rewriteIndex(int tableIndex, int oldIndex, int[] fromClauseLength) {
		int res = 0;
		for (int i = 0; i < tableIndex; i++) {		
		   res = res + fromClauseLength[i];
		}
		return res + oldIndex;
	}
	
	/**
	 * Builds a variable node for one column of a node, taking name and type from its metadata at
	 * indexInTable.
	 */
	private Node createNodeVariable(QueryNode fromClause, int indexOfTable, int indexInTable) {
		
		QueryNodeMetadata metadata = fromClause.getMetaData();
		int type = metadata.getColumnType(indexInTable);

		// Uses the node's alias, or if it has none the column's table alias from the metadata.
		VariableImpl variable = new VariableImpl(metadata.getColumnName(indexInTable),
												 (fromClause.getAlias() == null) ? fromClause.getMetaData().getColumnTableAlias(indexInTable) : fromClause.getAlias());
		
		variable.setFromEntity(fromClause);

		variable.setIndexInTable(indexInTable);
		variable.setIndexOfTable(indexOfTable);
		
		variable.setPosition(0);
		variable.setType(type);
		
		Node varNode = new Node(variable, Node.VARIABLE, 0);
		varNode.setResultType(type);
		
		return varNode;
	}

	/**
	 * Builds a variable node with an explicit type and a name wrapped as REF(name), for columns
	 * whose metadata is not read here.
	 */
	private Node createNodeVariable(QueryNode fromClause, int indexOfTable, int indexInTable,
	                                int type, String variableName) {

		// keep the name as much as possible for the debug purposes
		VariableImpl variable = new VariableImpl("REF(" + variableName + ")", fromClause.getAlias());
		 
		variable.setFromEntity(fromClause);
		variable.setIndexInTable(indexInTable);
		variable.setIndexOfTable(indexOfTable);
		
		variable.setPosition(0);
		variable.setType(type);
		
		Node varNode = new Node(variable, Node.VARIABLE, 0);
		varNode.setResultType(type);
		
		return varNode;
	}
	
	/**
	 * Builds an INTEGER constant node from its text.
	 */
	private Node createIntegerConstant(String value) {
		Node oneConstant = new Node(new Constant(WrapperTypes.INTEGER, value), Node.CONSTANT);
		oneConstant.setResultType(WrapperTypes.INTEGER);
		return oneConstant;
	}

	/**
	 * Builds a NULL constant, used as the second operand of IS NULL and IS NOT NULL nodes.
	 */
	private Node createNullConstant() {
	    Constant nullConstant = new Constant(WrapperTypes.NULL, "null");
		Node nullNode = new Node(nullConstant, Node.CONSTANT);
		nullNode.setResultType(WrapperTypes.NULL);
		return nullNode;
	}

	/**
	 * Column metadata for an aggregate: named after the function, typed by the aggregate, with
	 * size and scale of its input.
	 */
	private ColumnMetaData createMetadata(AggregateVariableImpl agg) {
		return new ColumnMetaData(AggregateFunction.getName(agg.getAggregateFunction()),
												agg.getResultType(),
												agg.getInputNode().getResultSize(),
												agg.getInputNode().getResultScale(),
												InputStatus.NONE);
	}
}
