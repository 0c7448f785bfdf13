/*
 * Gathers the parts of one query clause as parallel per-column arrays plus table, alias, condition
 * and binding lists. The constructor sizes every array to nbcols and creates empty lists, leaving
 * groupByExpressions and onCondition null.
 */
package com.torvevia.datafederator.server.engine.executor;

import java.util.ArrayList;
import java.util.List;

class ClauseInfo {

	/**
	 * All six arrays share the length nbcols, so one index reaches the matching slot in each.
	 */
	String columnExpressions[] = null;
	int columnExpressionsTypes[] = null;
	String tableReferences[] = null;
	int columnAliases[] = null;
	int columnTables[] = null;
	int columnIndices[] = null;
	boolean distinct;

	String groupByExpressions[] = null;

	List tables = null;
	List<Integer> tablesAliases = null;
	List<String> conditions = null;

	String onCondition = null;
	boolean onConditionIsEquality = false;
	List<BindingInfo> bindings = null;

	int joinType = 0;

	ClauseInfo(int nbcols) {
		columnExpressions = new String[nbcols];
		columnExpressionsTypes = new int[nbcols];
		tableReferences = new String[nbcols];
		columnAliases = new int[nbcols];
		columnTables = new int[nbcols];
		columnIndices = new int[nbcols];

		tables = new ArrayList();
		tablesAliases  = new ArrayList<Integer>();
		conditions  = new ArrayList<String>();

		bindings = new ArrayList<BindingInfo>();
	}
}
