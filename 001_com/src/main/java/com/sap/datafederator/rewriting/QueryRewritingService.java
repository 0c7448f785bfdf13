/*
 * Contract for rewriting an SQL query against a federation layer and for reporting counts about
 * the tables, views and view nesting in a query; each method signals failure with
 * QueryRewritingException.
 */
package com.sap.datafederator.rewriting;

import com.sap.datafederator.consumption.FederationLayer;

import java.util.Map;

public interface QueryRewritingService {
	/**
	 * Only this method receives the federation layer and a parameter map; the counting methods
	 * below take just the SQL text.
	 */
	String rewriteQuery(String sqlQuery, FederationLayer federationLayer, Map<String, String> parameters)
			throws QueryRewritingException;

	int getNumberOfSourceTablesOccurrences(String sqlQuery) throws QueryRewritingException;

	int getNumberOfViewsOccurrences(String sqlQuery) throws QueryRewritingException;

	int getNumberOfDistinctViews(String sqlQuery) throws QueryRewritingException;

	int getNumberOfDistinctSourceTables(String sqlQuery) throws QueryRewritingException;

	int getNumberOfSourceTablesInViewDefinitions(String sqlQuery) throws QueryRewritingException;

	int getNumberOfViewsInViewDefinitions(String sqlQuery) throws QueryRewritingException;

	int getLevelOfViewNesting(String sqlQuery) throws QueryRewritingException;
}
