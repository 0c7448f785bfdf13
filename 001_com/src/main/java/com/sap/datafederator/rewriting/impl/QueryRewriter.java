/*
 * Rewrites a SQL query by inlining the views it references from a federation layer as WITH entries
 * of the root query, and rewrites source-table catalogs through a substitution map. It also
 * computes metrics on an already rewritten query: occurrence counts of source tables and views,
 * distinct counts, per-definition counts and the view nesting level. Every public method parses
 * its input into rootQuery and withClauses, then runs one recursive walk over union terms and FROM
 * entries, and nulls the fields at the end. FROM names are sorted into source tables, native
 * queries, temporary views or layer views by the same three helpers.
 */
package com.sap.datafederator.rewriting.impl;

import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.engine.JavaCCException;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryAnalyser;
import com.torvevia.datafederator.server.engine.analyser.ParsedNativeQuery;
import com.torvevia.datafederator.server.engine.analyser.ParsedQuery;
import com.torvevia.datafederator.server.engine.analyser.ParsedSQL;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserImpl;
import com.sap.datafederator.consumption.FederationLayer;
import com.sap.datafederator.consumption.View;
import com.sap.datafederator.rewriting.QueryRewritingException;
import com.sap.datafederator.rewriting.QueryRewritingService;
import com.sap.datafederator.service.exception.CheckedLeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each public method is synchronized because the private helpers read their inputs from instance
 * fields, not parameters. A helper may only run inside a public method that has first set
 * rootQuery, withClauses and, where used, nOSTVO or nODST.
 */
public class QueryRewriter implements QueryRewritingService {

	/**
	 * the root query for rewriting
	 */
	private ParsedQuery rootQuery = null;

	/**
	 * the federation layer for views
	 */
	private FederationLayer federationLayer = null;

	/**
	 * the Mapping for catalogs
	 */
	private Map<String, String> catalogSubstitutionMap;

	/**
	 * list of with-clauses - all full unfolded views
	 */
	private List<ParsedQuery> withClauses = null;

	/**
	 * auxiliary map caching, per temporary view name, the value computed
	 * for its definition (occurrence count or nesting level)
	 */
	private Map<QualifiedName, Integer> nOSTVO = null;

	/**
	 * auxiliary set of names of distinct source tables
	 */
	private Set<QualifiedName> nODST = null;

	/**
	 * @see com.sap.datafederator.rewriting.QueryRewritingService#rewriteQuery(java.lang.String,
	 *      com.sap.datafederator.consumption.FederationLayer,
	 *      java.util.Map)
	 */
	public synchronized String rewriteQuery(String sql,
			FederationLayer federationLayer,
			Map<String, String> catalogSubstitutionMap)
			throws QueryRewritingException {
		// This check runs before any field is assigned, so a missing layer leaves the instance as
		// it was.
		if (federationLayer == null) {
			TraceLog.Error("No federation Layer is specified.");
			throw new QueryRewritingException("MissingArgumentException");
		}

		this.federationLayer = federationLayer;
		this.catalogSubstitutionMap = catalogSubstitutionMap;
		// A fresh list per call collects only the views unfolded in this call; unfoldView uses it
		// to skip views it has already added.
		withClauses = new ArrayList<ParsedQuery>();
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Unfolding query: " + sql);
		}
		String sqlQuery = sql;
		// The steps must run in order: parse, then unfold (fills withClauses and rewrites catalogs
		// in place on the parsed tree), then merge the WITH list, and only then render SQL.
		rootQuery = parse(sqlQuery);
		unfold(rootQuery);
		addOrUpdateWithClause();
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Query is unfolded " + rootQuery.toSQLString());
		}
		// The SQL is rendered before rootQuery is nulled below.
		String res = rootQuery.toSQLString();
		// Garbage Collection
		this.federationLayer = null;
		this.catalogSubstitutionMap = null;
		withClauses = null;
		rootQuery = null;
		// End Garbage Collection
		return res;
	}

	/**
	 * adds all unfolded views to with-clause of the root query
	 */
	private void addOrUpdateWithClause() {
		// Unfolded layer views come first and the root's own WITH entries follow them. Because
		// unfoldView adds a view only after unfolding its definition, a view comes after the views
		// it uses: root uses V1, V1 uses V2, and the list is [V2, V1].
		withClauses.addAll(rootQuery.getWithViewList());
		rootQuery.setWithViewList(withClauses);
	}

	/**
	 * unfolds the given parsed query
	 * 
	 * @param parsedQuery
	 * @throws QueryRewritingException 
	 */
	private void unfold(ParsedQuery parsedQuery) throws QueryRewritingException {
		// Visits every FROM entry of every union term. Qualified names are handled by kind, and
		// subqueries are walked recursively.
		ParsedSQL parsedSQL = null;
		for (int i = 0; i < parsedQuery.getUnionTermsCount(); i++) {
			parsedSQL = parsedQuery.getUnionTerm(i);
			for (int j = 0; j < parsedSQL.getFromClauseSize(); j++) {
				if (parsedSQL.getFromClause(j) instanceof QualifiedName) {
					QualifiedName fromClauseEntity = (QualifiedName) parsedSQL
							.getFromClause(j);
					String name = fromClauseEntity.getName();
					// A source table is not expanded; only its catalog may change.
					if (isSourceTable(fromClauseEntity)) {
						substituteCatalog(fromClauseEntity);
					} else if (isNativeQuery(parsedQuery,fromClauseEntity)) {
						// A native query name that also names a layer view is rejected as
						// ambiguous rather than resolved either way.
						if (getView(fromClauseEntity) != null) {
							TraceLog.Error("View "
									+ fromClauseEntity.getName() + " has "
									+ "the same name as an already defined"
									+ "native query");
							throw new QueryRewritingException("AmbiguousViewDefinitionException",fromClauseEntity.getName());
						}
					} else if (isTemporaryView(parsedQuery,fromClauseEntity)) {
						if (getView(fromClauseEntity) != null) {
							TraceLog.Error("View "
									+ fromClauseEntity.getName() + " has"
									+ " the same name as an already defined"
									+ "temporary view");
							throw new QueryRewritingException("AmbiguousViewDefinitionException",fromClauseEntity.getName());
						}
						// isTemporaryView has confirmed exactly one match, so get(0) is the sole
						// definition. It is walked in place and not added to withClauses.
						unfold(parsedQuery.searchTempViews(fromClauseEntity.getName()).get(0));
					} else {
						// Any other unqualified name must be a federation layer view; if it is not
						// found, the rewrite fails.
						View view = getView(fromClauseEntity);
						if (view == null) {
							TraceLog.Error("View not found: " + name);
							throw new QueryRewritingException("ViewNotFoundException",fromClauseEntity.getName());
						}
						unfoldView(view);
					}
				} else if (parsedSQL.getFromClause(j) instanceof ParsedQuery) {
					unfold((ParsedQuery) parsedSQL.getFromClause(j));
				}
			}
		}
	}

	/**
	 * checks if the given from clause entity is a source table or not
	 * 
	 * @param fromClauseEntity
	 * @return true if a schema or catalog is given
	 */
	private boolean isSourceTable(QualifiedName fromClauseEntity) {
		// A name with a schema or a catalog is a source table. For example, cat.sch.T or sch.T
		// gives true, while plain T gives false.
		if ((fromClauseEntity.getSchema() == null)
				&& (fromClauseEntity.getCatalog() == null)) {
			return false;
		}
		return true;
	}

	/**
	 * checks if the given from clause entity is a native query in the given parsed query
	 * 
	 * @param fromClauseEntity
	 * @throws QueryRewritingException 
	 */
	private boolean isNativeQuery(ParsedQuery parsedQuery, QualifiedName fromClauseEntity) throws QueryRewritingException{
		// Only unqualified names can be native queries. The match is an exact, case-sensitive
		// String.equals on the name, and the first hit ends the scan.
		if ((fromClauseEntity.getSchema() == null)
				&& (fromClauseEntity.getCatalog() == null)) {
			boolean isNativeQuery = false;
			for (ParsedNativeQuery parsedNQ : parsedQuery.getNativeQueryList()) {
				if (parsedNQ.getName().equals(fromClauseEntity.getName())) {
					isNativeQuery = true;
					break;
				}
			}
			return isNativeQuery;
		}
		return false;
	}
	
	/**
	 * checks if the given from clause entity is a temporary view in the given parsed query
	 * 
	 * @param fromClauseEntity
	 * @throws QueryRewritingException 
	 */
	private boolean isTemporaryView(ParsedQuery parsedQuery, QualifiedName fromClauseEntity) throws QueryRewritingException{
		if (fromClauseEntity.getSchema() == null
				&& fromClauseEntity.getCatalog() == null) {
			// Exactly one match is required. A name with zero or several temporary views gives
			// false, so unfold then looks it up as a layer view.
			if (parsedQuery.searchTempViews(fromClauseEntity.getName()).size() == 1) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * unfolds the view
	 * 
	 * @param view
	 *            - view, which will be unfolded
	 * @throws QueryRewritingException 
	 */
	private void unfoldView(View view) throws QueryRewritingException {
		// Views are deduplicated by name, so a view referenced many times is parsed and added to
		// withClauses only once.
		for (ParsedQuery pQuery : withClauses) {
			if (pQuery.getName().equals(view.getName())) {
				return;
			}
		}

		ParsedQuery pQuery = parse(view.getDefinition());
		// The view name is set on the parsed definition so that the name check above can match it
		// on later references.
		pQuery.setName(view.getName());
		unfold(pQuery);
		// The view is added only after its own unfolding, which puts its dependencies ahead of it
		// in the list.
		withClauses.add(pQuery);
	}

	/**
	 * substitutes the catalog name in the given QualifiedName<br/>
	 * catalog with the input name will be substituted with catalog defined in
	 * catalogSubstitutionMap
	 * 
	 * @param fromClauseEntity
	 */
	private void substituteCatalog(QualifiedName fromClauseEntity) {
		// A null map or an entity without a catalog leaves the name unchanged, so a name qualified
		// only by schema is never rewritten.
		if (catalogSubstitutionMap == null || fromClauseEntity.getCatalog() == null) {
			return;
		}

		// The QualifiedName is mutated in place, which is how the change reaches rootQuery's SQL.
		// With the map {A -> B}, A.S.T becomes B.S.T, and C.S.T stays the same because C is not a
		// key.
		if (catalogSubstitutionMap.containsKey(fromClauseEntity.getCatalog())) {
			fromClauseEntity.setCatalog(catalogSubstitutionMap
					.get(fromClauseEntity.getCatalog()));
		}
	}

	/**
	 * returns the View object with the given name or null if it is not found
	 * 
	 * @param fromClauseEntity
	 */
	private View getView(QualifiedName fromClauseEntity) {
		// This is a linear scan by exact name over the layer's views. The first match wins, and
		// null means no view has that name.
		for (View view : federationLayer.getViews()) {
			if (view.getName().equals(fromClauseEntity.getName())) {
				return view;
			}
		}
		return null;
	}

	/**
	 * parses the given query
	 * 
	 * @param sql
	 * @throws QueryRewritingException 
	 */
	private ParsedQuery parse(String sql) throws QueryRewritingException {
		// A new analyser is created for each parse. Analyser errors and grammar errors map to
		// different exception keys, and only the grammar error carries the SQL text.
		QueryAnalyser analyser = new QueryAnalyserImpl();
		try {
			return analyser.parse(sql);
		} catch (AnalyserException e) {
			TraceLog.Error(e, e);
			throw new QueryRewritingException("DFException", new CheckedLeSelectException(e));
		} catch (JavaCCException e) {
			TraceLog.Error(e, e);
			throw new QueryRewritingException("InvalidSqlException", e, sql);
		}
	}

	/**
	 * @see com.sap.datafederator.rewriting.QueryRewritingService#getNumberOfSourceTablesOccurrences(java.lang.String)
	 */
	public synchronized int getNumberOfSourceTablesOccurrences(
			String rewrittenQuery) throws QueryRewritingException {
		// A fresh cache per call holds, for each temporary view, the source-table count of its
		// definition.
		nOSTVO = new HashMap<QualifiedName, Integer>();
		rootQuery = parse(rewrittenQuery);
		// Metrics read the WITH list of the parsed input, so the input is expected to be the
		// output of rewriteQuery.
		withClauses = rootQuery.getWithViewList();
		int res = countSourceTablesOccurrences(rootQuery);
		// Garbage Collection
		nOSTVO = null;
		rootQuery = null;
		withClauses = null;
		// End Garbage Collection
		return res;
	}

	/**
	 * counts the number of source tables occurrences.<br/>
	 * 
	 * @param parsedQuery
	 *            unfolded parsed query
	 * @return the number of source tables occurrences
	 * @throws QueryRewritingException 
	 */
	private int countSourceTablesOccurrences(ParsedQuery parsedQuery) throws QueryRewritingException {
		// Counts table references with repeats. Each qualified name adds one. A temporary view
		// reference adds its definition's count. An unqualified name that is neither a native
		// query nor a temporary view adds one. Native query references add nothing.
		int count = 0;
		ParsedSQL parsedSQL = null;
		for (int i = 0; i < parsedQuery.getUnionTermsCount(); i++) {
			parsedSQL = parsedQuery.getUnionTerm(i);
			for (int j = 0; j < parsedSQL.getFromClauseSize(); j++) {
				if (parsedSQL.getFromClause(j) instanceof QualifiedName) {
					QualifiedName fromClauseEntity = (QualifiedName) parsedSQL
							.getFromClause(j);

					if (isSourceTable(fromClauseEntity)) {
						count++;
					} else if (!isNativeQuery(parsedQuery,fromClauseEntity)) {
						if (isTemporaryView(parsedQuery,fromClauseEntity)){
							if (!nOSTVO.containsKey(fromClauseEntity)) {
								// The definition's count is computed once and cached. A later
								// reference to the same view reuses the cached value.
								nOSTVO.put(fromClauseEntity,new Integer(countSourceTablesOccurrences(parsedQuery.searchTempViews(fromClauseEntity.getName()).get(0))));	
							}
							// Each reference adds the full count again. If root has FROM V, V,
							// c.s.T3 and V's definition reads c.s.T1 and c.s.T2, the result is
							// 2+2+1 = 5.
							count += nOSTVO.get(fromClauseEntity);
						}else {
							count++;	
						}
					}
				} else if (parsedSQL.getFromClause(j) instanceof ParsedQuery) {
					count = count
							+ countSourceTablesOccurrences((ParsedQuery) parsedSQL
									.getFromClause(j));
				}
			}

		}
		return count;
	}

	/**
	 * @see com.sap.datafederator.rewriting.QueryRewritingService#getNumberOfViewsOccurrences(java.lang.String)
	 */
	public synchronized int getNumberOfViewsOccurrences(String rewrittenQuery)
			throws QueryRewritingException {
		// Here the cache holds, for each temporary view, the number of view occurrences inside its
		// definition.
		nOSTVO = new HashMap<QualifiedName, Integer>();
		rootQuery = parse(rewrittenQuery);
		withClauses = rootQuery.getWithViewList();
		int res = countViewsOccurrences(rootQuery);
		// Garbage Collection
		nOSTVO = null;
		rootQuery = null;
		withClauses = null;
		// End Garbage Collection
		return res;
	}

	/**
	 * counts the number of views occurrences.<br/>
	 * 
	 * @param parsedQuery
	 *            unfolded parsed query
	 * @return the number of views occurrences
	 * @throws QueryRewritingException 
	 */
	private int countViewsOccurrences(ParsedQuery parsedQuery) throws QueryRewritingException{
		// Counts only temporary view references, each expanded through its definition. Unqualified
		// names that are not temporary views add nothing here.
		int count = 0;
		ParsedSQL parsedSQL = null;
		for (int i = 0; i < parsedQuery.getUnionTermsCount(); i++) {
			parsedSQL = parsedQuery.getUnionTerm(i);
			for (int j = 0; j < parsedSQL.getFromClauseSize(); j++) {
				if (parsedSQL.getFromClause(j) instanceof QualifiedName) {
					QualifiedName fromClauseEntity = (QualifiedName) parsedSQL
							.getFromClause(j);

					if (!isSourceTable(fromClauseEntity) && !isNativeQuery(parsedQuery,fromClauseEntity)) {
						if (isTemporaryView(parsedQuery,fromClauseEntity)) {
							// Each reference counts itself plus its cached inner count. If the
							// definition yields 1, each reference adds 1+1 = 2.
							count++;
							if (!nOSTVO.containsKey(fromClauseEntity)) {
								nOSTVO.put(fromClauseEntity,new Integer(countViewsOccurrences(parsedQuery.searchTempViews(fromClauseEntity.getName()).get(0))));	
							}
							count += nOSTVO.get(fromClauseEntity);
						}
					}
				} else if (parsedSQL.getFromClause(j) instanceof ParsedQuery) {
					count = count
							+ countViewsOccurrences((ParsedQuery) parsedSQL
									.getFromClause(j));
				}
			}

		}
		return count;
	}

	/**
	 * @see com.sap.datafederator.rewriting.QueryRewritingService#getNumberOfDistinctViews(java.lang.String)
	 */
	public synchronized int getNumberOfDistinctViews(String rewrittenQuery)
			throws QueryRewritingException {
		// Distinct views are the WITH entries of the parsed query; no FROM clause is walked.
		rootQuery = parse(rewrittenQuery);
		withClauses = rootQuery.getWithViewList();
		int res = withClauses.size();
		// Garbage Collection
		rootQuery = null;
		withClauses = null;
		// End Garbage Collection
		return res;
	}

	/**
	 * @see com.sap.datafederator.rewriting.QueryRewritingService#getNumberOfDistinctSourceTables(java.lang.String)
	 */
	public synchronized int getNumberOfDistinctSourceTables(String rewrittenQuery)
			throws QueryRewritingException {
		rootQuery = parse(rewrittenQuery);
		withClauses = rootQuery.getWithViewList();
		// The set removes repeats using QualifiedName's equals and hashCode, so the result counts
		// distinct names, not references.
		nODST = new HashSet<QualifiedName>();

		// Each WITH definition is walked once, then the root. This covers every definition without
		// expanding temporary view references.
		for (ParsedQuery parsedQuery : withClauses) {
			countDistinctSourceTables(parsedQuery);
		}
		countDistinctSourceTables(rootQuery);
		int res = nODST.size();
		// Garbage Collection
		rootQuery = null;
		withClauses = null;
		nODST = null;
		// End Garbage Collection
		return res;
	}

	/**
	 * collects the distinct source tables of the given query into nODST.
	 * 
	 * @see getNumberOfDistinctSourceTables
	 * @param parsedQuery
	 * @throws QueryRewritingException 
	 */
	private void countDistinctSourceTables(ParsedQuery parsedQuery) throws QueryRewritingException {
		// Temporary view and native query references are skipped and not followed, because each
		// definition is visited from the WITH loop.
		ParsedSQL parsedSQL = null;
		for (int i = 0; i < parsedQuery.getUnionTermsCount(); i++) {
			parsedSQL = parsedQuery.getUnionTerm(i);
			for (int j = 0; j < parsedSQL.getFromClauseSize(); j++) {
				if (parsedSQL.getFromClause(j) instanceof QualifiedName) {
					QualifiedName fromClauseEntity = (QualifiedName) parsedSQL
							.getFromClause(j);

					if (isSourceTable(fromClauseEntity)) {
						nODST.add(fromClauseEntity);
					} else {
						if (!isNativeQuery(parsedQuery,fromClauseEntity)){
							if (!isTemporaryView(parsedQuery,fromClauseEntity)) {
								nODST.add(fromClauseEntity);
							}
						}
					}
				} else if (parsedSQL.getFromClause(j) instanceof ParsedQuery) {
					countDistinctSourceTables((ParsedQuery) parsedSQL
							.getFromClause(j));
				}
			}

		}
	}

	/**
	 * @see com.sap.datafederator.rewriting.QueryRewritingService#getNumberOfSourceTablesInViewDefinitions(java.lang.String)
	 */
	public synchronized int getNumberOfSourceTablesInViewDefinitions(
			String rewrittenQuery) throws QueryRewritingException {
		rootQuery = parse(rewrittenQuery);
		withClauses = rootQuery.getWithViewList();
		int res = 0;
		// Sums per definition without expanding references, so a definition counts once however
		// often it is used. In the example above, where the root is FROM V, V, c.s.T3 and V reads
		// two tables, this gives 2+1 = 3 rather than 5.
		for (ParsedQuery parsedQuery : withClauses) {
			res += countSourceTablesInViewDef(parsedQuery);
		}
		res = res + countSourceTablesInViewDef(rootQuery);
		// Garbage Collection
		rootQuery = null;
		withClauses = null;
		// End Garbage Collection
		return res;
	}

	/**
	 * counts the number of source tables in view definition.
	 * 
	 * @param parsedQuery
	 * @throws QueryRewritingException 
	 */
	private int countSourceTablesInViewDef(ParsedQuery parsedQuery) throws QueryRewritingException {
		// Classifies names as countSourceTablesOccurrences does, but a temporary view reference
		// adds nothing instead of its definition's count.
		int count = 0;
		ParsedSQL parsedSQL = null;
		for (int i = 0; i < parsedQuery.getUnionTermsCount(); i++) {
			parsedSQL = parsedQuery.getUnionTerm(i);
			for (int j = 0; j < parsedSQL.getFromClauseSize(); j++) {
				if (parsedSQL.getFromClause(j) instanceof QualifiedName) {
					QualifiedName fromClauseEntity = (QualifiedName) parsedSQL
							.getFromClause(j);

					if (isSourceTable(fromClauseEntity)) {
						count++;
					} else if (!isNativeQuery(parsedQuery,fromClauseEntity)) {
						if (!isTemporaryView(parsedQuery,fromClauseEntity)) {
							count++;
						}
					}
				} else if (parsedSQL.getFromClause(j) instanceof ParsedQuery) {
					count = count
							+ countSourceTablesInViewDef((ParsedQuery) parsedSQL
									.getFromClause(j));
				}
			}

		}
		return count;
	}

	/**
	 * @see com.sap.datafederator.rewriting.QueryRewritingService#getNumberOfViewsInViewDefinitions(java.lang.String)
	 */
	public synchronized int getNumberOfViewsInViewDefinitions(String rewrittenQuery)  throws QueryRewritingException {
		// Counts temporary view references written in each definition and in the root body, with
		// no expansion.
		rootQuery = parse(rewrittenQuery);
		withClauses = rootQuery.getWithViewList();
		int res = 0;
		for (ParsedQuery parsedQuery : withClauses) {
			res += countViewsInViewDef(parsedQuery);
		}
		res = res + countViewsInViewDef(rootQuery);
		// Garbage Collection
		rootQuery = null;
		withClauses = null;
		// End Garbage Collection
		return res;
	}

	/**
	 * counts the number of views in view definition.
	 * 
	 * @param parsedQuery
	 * @throws QueryRewritingException 
	 */
	private int countViewsInViewDef(ParsedQuery parsedQuery) throws QueryRewritingException {
		// Each temporary view reference adds one, while subqueries add their own references.
		int count = 0;
		ParsedSQL parsedSQL = null;
		for (int i = 0; i < parsedQuery.getUnionTermsCount(); i++) {
			parsedSQL = parsedQuery.getUnionTerm(i);
			for (int j = 0; j < parsedSQL.getFromClauseSize(); j++) {
				if (parsedSQL.getFromClause(j) instanceof QualifiedName) {
					QualifiedName fromClauseEntity = (QualifiedName) parsedSQL
							.getFromClause(j);

					if (!isSourceTable(fromClauseEntity)) {
						if (!isNativeQuery(parsedQuery,fromClauseEntity)) {
							if (isTemporaryView(parsedQuery,fromClauseEntity)) {
								count++;
							}
						}
					}
				} else if (parsedSQL.getFromClause(j) instanceof ParsedQuery) {
					count = count
							+ countViewsInViewDef((ParsedQuery) parsedSQL
									.getFromClause(j));
				}
			}

		}
		return count;
	}

	/**
	 * @see com.sap.datafederator.rewriting.QueryRewritingService#getLevelOfViewNesting(java.lang.String)
	 */
	public synchronized int getLevelOfViewNesting(String rewrittenQuery) throws QueryRewritingException{
		// In this metric the cache holds the nesting level of each temporary view.
		nOSTVO = new HashMap<QualifiedName, Integer>();
		rootQuery = parse(rewrittenQuery);
		withClauses = rootQuery.getWithViewList();
		int res = computeLevel(rootQuery,null);
		// Garbage Collection
		nOSTVO = null;
		rootQuery = null;
		withClauses = null;
		// End Garbage Collection
		return res;
	}

	/**
	 * computes the level of view nesting
	 * 
	 * @param parsedQuery
	 * @param qNList
	 *            temporary views referenced at this level, shared with nested sub-queries
	 * @throws QueryRewritingException 
	 */
	private int computeLevel(ParsedQuery parsedQuery, List<QualifiedName> qNList) throws QueryRewritingException {
		// A null list starts fresh, which happens for the root and for each temporary view
		// definition. FROM subqueries receive the caller's list, so the views they reference count
		// toward the caller's level.
		if (qNList == null) {
			qNList = new ArrayList<QualifiedName>();
		}
		int level = 0;
		ParsedSQL parsedSQL = null;
		for (int i = 0; i < parsedQuery.getUnionTermsCount(); i++) {
			parsedSQL = parsedQuery.getUnionTerm(i);
			for (int j = 0; j < parsedSQL.getFromClauseSize(); j++) {
				if (parsedSQL.getFromClause(j) instanceof QualifiedName) {
					QualifiedName fromClauseEntity = (QualifiedName) parsedSQL
							.getFromClause(j);
					if (!isSourceTable(fromClauseEntity) && !isNativeQuery(parsedQuery,fromClauseEntity)) {
						if (isTemporaryView(parsedQuery,fromClauseEntity)) {
							if (!nOSTVO.containsKey(fromClauseEntity)) {
								// A view's level is one more than its definition's level. A
								// definition that reads only tables has level 0, so the view has
								// level 1, and a view whose definition uses that view has level 2.
								nOSTVO.put(fromClauseEntity,new Integer(1+computeLevel(parsedQuery.searchTempViews(fromClauseEntity.getName()).get(0),null)));
							}
							// The name is recorded even when its level is already cached, so the
							// maximum below always considers it.
							qNList.add(fromClauseEntity);
						}

					}
				} else if (parsedSQL.getFromClause(j) instanceof ParsedQuery) {
					// The return value is dropped. The subquery's references reach this level
					// through the shared qNList.
					computeLevel((ParsedQuery) parsedSQL.getFromClause(j),qNList);
				}
			}

		}
		
		// The level is the highest cached level among the referenced views, or 0 when none are
		// referenced.
		for (QualifiedName qn : qNList) {
			if (nOSTVO.get(qn) > level) {
				level = nOSTVO.get(qn);
			}
		}
		return level;
	}
}
