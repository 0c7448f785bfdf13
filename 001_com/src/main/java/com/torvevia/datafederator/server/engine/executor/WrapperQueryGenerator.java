/*
 * Builds a query to push down to a wrapped source and renders it in the source's dialect: a
 * SQL-style string, an XML plan or a SapNWBIQuery. Each generator holds a list of clauses joined
 * by an optional set operator. A clause keeps parallel per-column arrays (expressions, types,
 * table aliases, 1-based indices, column aliases) plus its tables, conditions and parameter
 * bindings. A table is either a TableInfo or a nested generator rendered as a subquery. Static
 * combinators and instance mutators grow this tree, drawing fresh table and column aliases from
 * the shared WrapperQueryInfo. getSQLString picks the renderer by dialect, and the string renderer
 * recurses into nested generators, drawing one value from a shared parameter iterator per binding
 * in the order the bindings appear in the text.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.AnalyticFunctionRepository;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.common.util.ParameterizedString;
import com.torvevia.datafederator.server.engine.executor.expressions.ConstantNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.StatisticsProvider;
import com.torvevia.datafederator.server.metadata.StatisticsValueHolder;
import com.torvevia.datafederator.spi.wrapper.JoinFragment;
import com.torvevia.datafederator.spi.wrapper.OrderByFragment;
import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.SelectFragment;
import com.torvevia.datafederator.spi.wrapper.SubQueryFragment;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIQuery;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl.XPlanFactory;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl.XPlanTools;
import com.sap.tracelog.TraceLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Most mutators change this generator's clauses in place. Several then return a new outer
 * generator built by makeSubQuery, so callers must continue with the returned object, not with
 * this one. Clause objects can be shared between generators, because setOperator adds the input
 * clauses themselves rather than copies.
 */
public class WrapperQueryGenerator {
	/**
	 * Passed to expression rendering and to LeSelectExceptionHelper, so that translation failures
	 * are reported against this wrapper.
	 */
	private WrapperReference wrapperReference;

	/**
	 * Describes a base table in a clause's table list. createDialectString, getJoinNode, simplify
	 * and toSapNWBIQuery use instanceof to tell it apart from a nested generator.
	 */
	class TableInfo {
		String tableName;

		String qualifiedTableName;

		long cardinality;

		/**
		 * Null metadata gives empty names and cardinality -1. getEstimatedCardinality also returns
		 * -1 when no statistic exists, so -1 means the size is unknown.
		 */
		TableInfo(TableMetaData tmd, long cardinality) {
			if (tmd == null) {
				tableName = ""; //$NON-NLS-1$
				qualifiedTableName = ""; //$NON-NLS-1$
				this.cardinality = -1L;
			} else {
				tableName = tmd.getName();
				// The source-qualified name is used in the FROM fragment, getTables and XML scan
				// nodes. The plain name goes to addJoin alongside it and is the table name in the
				// SapNWBIQuery path.
				qualifiedTableName = tmd.getSourceQualifiedTableName();
				this.cardinality = cardinality;
			}
		}

		/**
		 * Printing a TableInfo gives only its qualified name, which is what appears when a table
		 * list is logged.
		 */
		public String toString() {
			return qualifiedTableName;
		}
	}

	/**
	 * only for generating condition.
	 */
	private static final WrapperExpressionMetaData EXPRESSION_META_DATA = new WrapperExpressionMetaData() {
		// generateEqualityCondition passes this metadata for both operands, so the translator is
		// told that neither side of the generated equality is a constant and neither is null.
		public boolean isConstant() {
			return false;
		}

		public boolean isNull() {
			return false;
		}
	};

	/**
	 * Supplies the translator and the dialect for rendering. project() also draws new column
	 * aliases from it, so aliases stay unique across the whole tree.
	 */
	private WrapperQueryInfo wrapperQueryInfo;

	/**
	 * Iterator over WrapperQueryParameterSet. Element are String which can be
	 * added in a query dialect.
	 * 
	 */
	class QueryParametersIterator implements Iterator<String> {
		/**
		 * Taken from the query info when the iterator is created. Every parameter value is turned
		 * into a literal through it.
		 */
		WrapperExpressionTranslator translator;

		WrapperQueryParameterSet parameterSet;

		/**
		 * 1 based to match with WrapperQueryParameterSet.
		 */
		int currentIndex = 1;

		QueryParametersIterator(WrapperQueryInfo wrapperQueryInfo,
				WrapperQueryParameterSet parameterSet) {
			this.parameterSet = parameterSet;
			this.translator = wrapperQueryInfo.getWrapperTranslator();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * currentIndex starts at 1. With 3 parameters, next() reads indices 1, 2 and 3, and
		 * hasNext becomes false once the index reaches 4.
		 */
		public boolean hasNext() {
			return (currentIndex <= parameterSet.size());
		}

		/**
		 * Renders the value at currentIndex as a dialect literal, choosing the translator method
		 * from the parameter's declared type, and then advances. The false flag passed to each
		 * method marks the value as non-null. NULL-typed parameters go through nullToString
		 * instead.
		 */
		public String next() {
			// Reading past the last parameter fails here instead of asking the set for an index it
			// does not have.
			if (currentIndex > parameterSet.size()) {
				throw new IllegalStateException();
			}
			String result = null;
			try {
				int type = parameterSet.getType(currentIndex);

				switch (type) {
				case WrapperTypes.BOOLEAN:
					result = translator.booleanToString(parameterSet
							.booleanValue(currentIndex), false);
					break;

				case WrapperTypes.DATE:
					result = translator.dateToString(parameterSet
							.dateValue(currentIndex), false);
					break;

				case WrapperTypes.DECIMAL:
					result = translator.decimalToString(parameterSet
							.decimalValue(currentIndex), false);
					break;

				case WrapperTypes.DOUBLE:
					result = translator.doubleToString(parameterSet
							.doubleValue(currentIndex), false);
					break;

				case WrapperTypes.INTEGER:
					result = translator.intToString(parameterSet
							.intValue(currentIndex), false);
					break;

				case WrapperTypes.NULL:
					result = translator.nullToString();
					break;

				case WrapperTypes.STRING:
					result = translator.stringToString(parameterSet
							.stringValue(currentIndex), false);
					break;

				case WrapperTypes.TIME:
					result = translator.timeToString(parameterSet
							.timeValue(currentIndex), false);
					break;

				case WrapperTypes.TIMESTAMP:
					result = translator.timestampString(parameterSet
							.timestampValue(currentIndex), false);
					break;

				// A type code outside the list above is treated as a fatal error, not reported as
				// a query error.
				default:
					throw new LeSelectFatalError("Unexpected type code: " + type); //$NON-NLS-1$
				}
			} catch (SQLException e) {
				// A read failure from the parameter set is also escalated to a fatal error.
				// currentIndex is not advanced in that case.
				throw new LeSelectFatalError("Unexpected error:", e); //$NON-NLS-1$
			}
			// The index advances only after a value was produced, so the next binding receives the
			// next parameter.
			currentIndex++;
			return result;
		}

	}

	/**
	 * star order by indices.
	 */
	private int[] orderByIndices = null;

	/**
	 * star order by order.
	 */
	private boolean[] orderByOrder = null;

	/**
	 * list of clause.
	 */
	private List<ClauseInfo> clauses = new ArrayList<ClauseInfo>();

	/**
	 * project alias.
	 */
	boolean projectAliases = false;

	/**
	 * simple.
	 */
	boolean isSimple = true;



	/**
	 * A native query.
	 */
	private boolean isNativeQuery = false;

	/**
	 * A parameterized native query.
	 */
	private boolean isParameterizedNativeQuery = false;

	/**
	 * Native query.
	 */
	private String nativeQuery;

	/**
	 * Parameterized native query.
	 */
	private ParameterizedString parameterizedNativeQuery;

	/**
	 * Constant nodes bound into the parameterized native query.
	 */
	private List<ConstantNode> bindingParameters;

	/**
	 * type of set operator.
	 */
	private int setOperator = -1;

	/**
	 * Original column expressions.
	 */
	private String[] originalColumnExpressions;

	/**
	 * May be null, because bindJoin passes null. createDialectString then asks the dialect for its
	 * extra fragment without a locale.
	 */
	private ServerQueryContext queryContext;

	/**
	 * Creates an empty generator for the static combinators, which add the clauses afterwards. A
	 * non-null originalColumnExpressions makes addParameterBinding and
	 * addCondition(ExpressionTree, ...) resolve column positions against those expressions instead
	 * of the clause's own.
	 */
	private WrapperQueryGenerator(WrapperReference wrapperReference,
			WrapperQueryInfo wqi, String[] originalColumnExpressions, ServerQueryContext queryContext) {
		this.wrapperReference = wrapperReference;
		this.wrapperQueryInfo = wqi;
		this.originalColumnExpressions = originalColumnExpressions;
		this.queryContext = queryContext;
	}

	/**
	 * Starts a tree with one clause that scans one base table. Each requested column becomes an
	 * expression qualified by a single fresh table alias, gets its own fresh column alias, and
	 * records its 1-based position in the request.
	 */
	WrapperQueryGenerator(WrapperReference wrapperReference,
			WrapperQueryInfo wqi, TableMetaData tmd, String[] columnNames,
			int[] columnTypes, ServerQueryContext queryContext) {
		this.wrapperReference = wrapperReference;
		this.wrapperQueryInfo = wqi;
		this.queryContext = queryContext;
		String table = tmd.getSourceQualifiedTableName();

		ClauseInfo ci = new ClauseInfo(columnNames.length);
		// One table alias covers the whole clause, so every column expression and the FROM entry
		// refer to the table through the same alias.
		int tableAlias = wqi.genNewTableAlias();
		for (int i = 0; i < columnNames.length; i++) {
			ci.columnExpressions[i] = wqi.wrapperTranslator
					.createColumnExpression(tableAlias, table,
							-1,
							columnNames[i]);
			ci.tableReferences[i] = table;
			ci.columnAliases[i] = wqi.genNewColumnsAlias();
			ci.columnExpressionsTypes[i] = columnTypes[i];
			if (columnTypes != null && columnTypes[i] == WrapperTypes.STRING) {
			}
			// For a NULL-typed column, the translator's null literal replaces the column
			// reference, so that column is projected as a constant instead of being read from the
			// table.
			if (columnTypes != null && columnTypes[i] == WrapperTypes.NULL
					&& wqi.wrapperTranslator != null) {
				ci.columnExpressions[i] = wqi.wrapperTranslator.nullToString();
			}
			ci.columnTables[i] = tableAlias;
			// Column indices are 1-based: the third requested column records 3. Later SapNWBI code
			// subtracts one to get back to an array position.
			ci.columnIndices[i] = i + 1;
		}
		// The cardinality comes from statistics, or -1 when unknown, and createDialectString hands
		// it to the join fragment together with the table names.
		ci.tables.add(new TableInfo(tmd, getEstimatedCardinality(tmd, queryContext)));
		ci.tablesAliases.add(Integer.valueOf(tableAlias));
		addClause(ci);
	}

	/**
	 * Looks up a row-count statistic for the table. A simple (unqualified) name is not looked up,
	 * and a MetaDataException is swallowed. Both cases, and a holder whose value is unavailable,
	 * return -1.
	 */
	private long getEstimatedCardinality(TableMetaData tmd, ServerQueryContext queryContext) {
		StatisticsProvider statisticsProvider = queryContext.getStatisticsProvider();
		StatisticsValueHolder vh = null;
		QualifiedName qualifiedTableName = tmd.getQualifiedTableName();
		if (!qualifiedTableName.isSimpleName()) {
			try {
				vh = statisticsProvider.getCardinality(qualifiedTableName);
			} catch (MetaDataException e) {
				vh = null;
			}
		}
		if (vh != null && vh.isValueAvailable()) {
			return vh.getValue();
		}
		return -1;
	}

	/**
	 * Wraps a finished native query string. No clause is created, and createDialectString returns
	 * the string unchanged, so the column names and types passed here are not stored.
	 */
	WrapperQueryGenerator(WrapperReference wrapperReference,
			WrapperQueryInfo wqi, String nativeQuery, String[] columnNames,
			int[] columnTypes, ServerQueryContext queryContext) {
		this.wrapperQueryInfo = wqi;
		this.nativeQuery = nativeQuery;
		this.wrapperReference = wrapperReference;

		this.isNativeQuery = true;
		this.queryContext = queryContext;
	}

	/**
	 * Wraps a native query with placeholders that are bound at render time from the constant
	 * nodes, which getNativeParameters converts to literals. No clause is created, and any
	 * parameter iterator is ignored.
	 */
	WrapperQueryGenerator(WrapperReference wrapperReference, WrapperQueryInfo wqi, ParameterizedString nativeQuery, List<ConstantNode> bindingParameters, String[] columnNames,
			int[] columnTypes, ServerQueryContext queryContext) {
		this.wrapperQueryInfo = wqi;
		this.isParameterizedNativeQuery = true;
		this.parameterizedNativeQuery = nativeQuery;
		this.bindingParameters = bindingParameters;
		this.wrapperReference = wrapperReference;
		this.isNativeQuery = false;
		this.queryContext = queryContext;
	}

	int getClauseCount() {
		return clauses.size();
	}

	/**
	 * Clause positions are 0-based; an out-of-range position throws from the list.
	 */
	ClauseInfo getClause(int clause) {
		return clauses.get(clause);
	}

	void addClause(ClauseInfo ci) {
		clauses.add(ci);
	}

	/**
	 * Joins two generators by nesting each as a subquery under its own fresh alias in the single
	 * clause of a new generator. Only clause 0 of each input is used to derive the outer columns.
	 * The outer columns list the first input's columns followed by the second's: with 2 and 3
	 * columns, positions 0-1 refer to g1 and 2-4 refer to g2.
	 */
	static WrapperQueryGenerator joinSubQuery(
			WrapperReference wrapperReference, WrapperQueryGenerator g1,
			WrapperQueryGenerator g2, WrapperQueryInfo wqi, ServerQueryContext queryContext) {
		int alias1 = wqi.genNewTableAlias();
		int alias2 = wqi.genNewTableAlias();
		// The inputs must project their aliases, because the outer column expressions built below
		// refer to inner columns by those aliases.
		g1.projectAliases = true;
		g2.projectAliases = true;
		// The cast selects the private constructor taking column expressions; null means no
		// original expressions are kept.
		WrapperQueryGenerator query = new WrapperQueryGenerator(wrapperReference, wqi, (String[])null, queryContext);
		query.clauses = new ArrayList<ClauseInfo>();
		ClauseInfo ci = new ClauseInfo(g1.getColumnCount(0)
				+ g2.getColumnCount(0));
		int clause1Length = g1.getColumnCount(0);
		for (int i = 0; i < clause1Length; i++) {
			// The translator builds a reference to the inner column through the new table alias,
			// from the inner column's table reference, alias and expression.
			ci.columnExpressions[i] = wqi.wrapperTranslator
					.createColumnExpression(alias1, g1.getClause(0).tableReferences[i],
							g1.getClause(0).columnAliases[i], g1.getClause(0).columnExpressions[i]);
			ci.tableReferences[i] = wqi.wrapperTranslator
					.createTableReference(alias1, g1.getClause(0).tableReferences[i]);
			ci.columnExpressionsTypes[i] = g1.getClause(0).columnExpressionsTypes[i];
			ci.columnTables[i] = alias1;
			// Indices restart at 1 for each side. With a two-column g1, the first g2 column sits
			// at position 2 but records index 1, its position inside g2.
			ci.columnIndices[i] = i + 1;
			ci.columnAliases[i] = wqi.genNewColumnsAlias();
		}
		for (int i = 0; i < g2.getColumnCount(0); i++) {
			ci.columnExpressions[i + clause1Length] = wqi.wrapperTranslator
					.createColumnExpression(alias2, g2.getClause(0).tableReferences[i],
							g2.getClause(0).columnAliases[i], g2.getClause(0).columnExpressions[i]);
			ci.tableReferences[i + clause1Length] = wqi.wrapperTranslator
					.createTableReference(alias2, g2.getClause(0).tableReferences[i]);
			ci.columnExpressionsTypes[i + clause1Length] = g2.getClause(0).columnExpressionsTypes[i];
			ci.columnTables[i + clause1Length] = alias2;
			ci.columnIndices[i + clause1Length] = i + 1;
			ci.columnAliases[i + clause1Length] = wqi.genNewColumnsAlias();
		}
		// Nested generators go into the table list. createDialectString renders each one through
		// the dialect's subquery fragment, one level deeper.
		ci.tables.add(g1);
		ci.tables.add(g2);
		ci.tablesAliases.add(Integer.valueOf(alias1));
		ci.tablesAliases.add(Integer.valueOf(alias2));
		query.addClause(ci);
		// Marking the result non-simple makes a later join nest it again instead of merging its
		// clause flat.
		query.isSimple = false;
		return query;
	}

	/**
	 * Outer joins always use the nested form, so the join applies to exactly two subqueries.
	 * joinType is an OuterJoinNode code that createDialectString converts. The ON condition is not
	 * set here; setOnCondition sets it later.
	 */
	static WrapperQueryGenerator outerJoin(WrapperReference wrapperReference,
			WrapperQueryGenerator g1, WrapperQueryGenerator g2, int joinType,
			WrapperQueryInfo wqi, ServerQueryContext queryContext) {
		WrapperQueryGenerator query = null;

		query = joinSubQuery(wrapperReference, g1, g2, wqi, queryContext);
		query.getClause(0).joinType = joinType;
		query.isSimple = false;
		return query;
	}

	/**
	 * Inner-joins two generators. When either input is non-simple or has more than one clause,
	 * both are nested as subqueries through joinSubQuery. Otherwise their clauses are merged flat:
	 * tables, aliases, columns, conditions and bindings are concatenated with the left side first,
	 * and column expressions keep their base table aliases.
	 */
	static WrapperQueryGenerator join(WrapperReference wrapperReference,
			WrapperQueryGenerator g1, WrapperQueryGenerator g2,
			WrapperQueryInfo wqi, ServerQueryContext queryContext) {
		WrapperQueryGenerator g = null;

		// If g1 or g2 are already non simple, a subquery must be generated.
		if (!g1.isSimple || g1.getClauseCount() > 1 || !g2.isSimple
				|| g2.getClauseCount() > 1) {
			g = joinSubQuery(wrapperReference, g1, g2, wqi, queryContext);
			return g;
		}

		g = new WrapperQueryGenerator(wrapperReference, wqi, (String[])null, queryContext);
		// The loops pair every clause of g1 with every clause of g2. Because of the guard above,
		// each input has at most one clause here, so at most one merged clause results.
		for (int clause1 = 0; clause1 < g1.getClauseCount(); clause1++) {
			ClauseInfo ci1 = g1.getClause(clause1);
			int count1 = g1.getColumnCount(clause1);
			for (int clause2 = 0; clause2 < g2.getClauseCount(); clause2++) {
				ClauseInfo ci2 = g2.getClause(clause2);
				int count2 = g2.getColumnCount(clause2);
				ClauseInfo ci = new ClauseInfo(count1 + count2);
				for (int i = 0; i < ci1.tables.size(); i++) {
					ci.tables.add(ci1.tables.get(i));
					ci.tablesAliases.add(ci1.tablesAliases.get(i));
				}
				for (int i = 0; i < ci2.tables.size(); i++) {
					ci.tables.add(ci2.tables.get(i));
					ci.tablesAliases.add(ci2.tablesAliases.get(i));
				}
				for (int i = 0; i < count1; i++) {
					ci.columnExpressions[i] = ci1.columnExpressions[i];
					ci.tableReferences[i] = ci1.tableReferences[i];
					ci.columnExpressionsTypes[i] = ci1.columnExpressionsTypes[i];
					ci.columnTables[i] = ci1.columnTables[i];
					ci.columnIndices[i] = ci1.columnIndices[i];
					// Only the column aliases are renewed, because the merged columns form a new
					// projection while the expressions still point at the original table aliases.
					ci.columnAliases[i] = wqi.genNewColumnsAlias();
				}
				for (int i = 0; i < count2; i++) {
					ci.columnExpressions[i + count1] = ci2.columnExpressions[i];
					ci.tableReferences[i + count1] = ci2.tableReferences[i];
					ci.columnExpressionsTypes[i + count1] = ci2.columnExpressionsTypes[i];
					ci.columnTables[i + count1] = ci2.columnTables[i];
					ci.columnIndices[i + count1] = ci2.columnIndices[i];
					ci.columnAliases[i + count1] = wqi.genNewColumnsAlias();
				}
				for (int i = 0; i < ci1.conditions.size(); i++) {
					ci.conditions.add(ci1.conditions.get(i));
				}
				for (int i = 0; i < ci2.conditions.size(); i++) {
					ci.conditions.add(ci2.conditions.get(i));
				}
				// Left bindings come first. When rendered with a parameter set, the left side's
				// bindings draw the earlier parameters.
				for (int i = 0; i < ci1.bindings.size(); i++) {
					ci.bindings.add(ci1.bindings.get(i));
				}
				for (int i = 0; i < ci2.bindings.size(); i++) {
					ci.bindings.add(ci2.bindings.get(i));
				}
				g.addClause(ci);
			}
		}
		return g;
	}

	/**
	 * Wraps g as the only table of a new generator under a fresh alias, exposing each clause-0
	 * column of g as a reference through that alias with a new column alias. setDistinct,
	 * setOperator and the aggregate and analytic methods use it, so operations added afterwards
	 * apply to the wrapped result.
	 */
	static WrapperQueryGenerator makeSubQuery(
			WrapperReference wrapperReference, WrapperQueryGenerator g,
			WrapperQueryInfo wqi, ServerQueryContext queryContext) {
		int alias = wqi.genNewTableAlias();
		g.projectAliases = true;
		WrapperQueryGenerator query;
		// For the isSAPNWBI dialect, the outer generator keeps g's original expressions, or clause
		// 0's current expressions when g has none. Bindings and conditions added later then
		// resolve against the inner expressions, not against the alias references built below.
		if (wqi.getWrapperTranslator().getDialect().isSAPNWBI()) {
			String[] oce = g.originalColumnExpressions;
			if (oce == null && g.clauses != null && g.clauses.size() > 0) {
				oce = g.clauses.get(0).columnExpressions;
			}
			query = new WrapperQueryGenerator(wrapperReference, wqi, oce, queryContext);
		} else {
			query = new WrapperQueryGenerator(wrapperReference, wqi, (String[])null, queryContext);
		}
		// Only clause 0 defines the outer columns. For a set operation, clause 0 supplies the
		// aliases that every clause projects.
		ClauseInfo ci = new ClauseInfo(g.getColumnCount(0));
		for (int i = 0; i < g.getColumnCount(0); i++) {
			ci.columnExpressions[i] = wqi.wrapperTranslator
					.createColumnExpression(alias, g.getClause(0).tableReferences[i],
							g.getClause(0).columnAliases[i], g.getClause(0).columnExpressions[i]);
			ci.tableReferences[i] = wqi.wrapperTranslator
					.createTableReference(alias, g.getClause(0).tableReferences[i]);
			ci.columnExpressionsTypes[i] = g.getClause(0).columnExpressionsTypes[i];
			ci.columnTables[i] = alias;
			ci.columnIndices[i] = i + 1;
			ci.columnAliases[i] = wqi.genNewColumnsAlias();
		}
		// g is held by reference, so later changes to g still show when the outer query is
		// rendered.
		ci.tables.add(g);
		ci.tablesAliases.add(Integer.valueOf(alias));
		query.addClause(ci);
		query.isSimple = false;
		return query;
	}

	/**
	 * Gathers the clauses of all inputs, in array order, into one generator whose clauses are
	 * joined by the operator that createDialectString names from setType. The result is then
	 * wrapped in a subquery. The clause objects are shared with the inputs, not copied.
	 */
	static WrapperQueryGenerator setOperator(WrapperReference wrapperReference, WrapperQueryGenerator[] gg,
			int setType, WrapperQueryInfo wqi, ServerQueryContext queryContext) {
		WrapperQueryGenerator g = new WrapperQueryGenerator(wrapperReference, wqi, (String[])null, queryContext);
		for (int i = 0; i < gg.length; i++) {
			for (int j = 0; j < gg[i].getClauseCount(); j++) {
				g.addClause(gg[i].getClause(j));
			}
		}
		g.setOperator = setType;
		// only UNION ALL keeps the query simple
		if (g.setOperator != 1) {
			g.isSimple = false;
		}
		// The set operation is nested, so an ORDER BY or condition added to the returned generator
		// applies to the combined rows.
		return makeSubQuery(wrapperReference, g, wqi, queryContext);
	}

	/**
	 * Builds a bind join. Each clause of g1 is combined with clause 0 of g2, and each binding of
	 * g2 becomes an equality between the g1 column that leftKeys assigns to that binding's
	 * parameter and the bound g2 column. Column aliases are kept, g1's bindings carry over, and
	 * g2's bindings are turned into conditions instead.
	 */
	static WrapperQueryGenerator bindJoin(WrapperQueryGenerator g1,
			WrapperQueryGenerator g2, int[] leftKeys, int[] leftTypes,
			WrapperQueryInfo wqi, WrapperReference wrapperReference) throws LeSelectException {
		// No query context is passed, so the result requests its extra dialect fragment with a
		// null locale.
		WrapperQueryGenerator g = new WrapperQueryGenerator(wrapperReference, wqi, (String[])null, null);
		for (int clause1 = 0; clause1 < g1.getClauseCount(); clause1++) {
			ClauseInfo ci1 = g1.getClause(clause1);
			int count1 = g1.getColumnCount(clause1);

			// Only the first clause and the first table of g2 take part.
			ClauseInfo ci2 = g2.getClause(0);
			int count2 = g2.getColumnCount(0);
			ClauseInfo ci = new ClauseInfo(count1 + count2);
			for (int i = 0; i < ci1.tables.size(); i++) {
				ci.tables.add(ci1.tables.get(i));
				ci.tablesAliases.add(ci1.tablesAliases.get(i));
			}
			ci.tables.add(ci2.tables.get(0));
			ci.tablesAliases.add(ci2.tablesAliases.get(0));
			for (int i = 0; i < count1; i++) {
				ci.columnExpressions[i] = ci1.columnExpressions[i];
				ci.tableReferences[i] = ci1.tableReferences[i];
				ci.columnExpressionsTypes[i] = ci1.columnExpressionsTypes[i];
				ci.columnTables[i] = ci1.columnTables[i];
				ci.columnIndices[i] = ci1.columnIndices[i];
				ci.columnAliases[i] = ci1.columnAliases[i];
			}
			for (int i = 0; i < count2; i++) {
				ci.columnExpressions[i + count1] = ci2.columnExpressions[i];
				ci.tableReferences[i + count1] = ci2.tableReferences[i];
				ci.columnExpressionsTypes[i + count1] = ci2.columnExpressionsTypes[i];
				ci.columnTables[i + count1] = ci2.columnTables[i];
				ci.columnIndices[i + count1] = ci2.columnIndices[i];
				ci.columnAliases[i + count1] = ci2.columnAliases[i];
			}
			for (int i = 0; i < ci1.conditions.size(); i++) {
				ci.conditions.add(ci1.conditions.get(i));
			}
			for (int i = 0; i < ci1.bindings.size(); i++) {
				ci.bindings.add(ci1.bindings.get(i));
			}
			for (int i = 0; i < ci2.conditions.size(); i++) {
				ci.conditions.add(ci2.conditions.get(i));
			}
			for (int i = 0; i < ci2.bindings.size(); i++) {
				BindingInfo binding = ci2.bindings.get(i);
				// With a binding of parameter 0 on g2 column 2 and leftKeys = {4}, the condition
				// compares g1 column 4 with g2 column 2, as rendered by the translator.
				int p = binding.getParameter();
				String leftExp = ci1.columnExpressions[leftKeys[p]];
				String rightExp = ci2.columnExpressions[binding.getColumn()];
				String condition = generateEqualityCondition(leftExp,
						binding.getColumnType(), rightExp, binding
								.getParameterType(), wqi, wrapperReference);
				// The new equality is AND-ed with the other conditions when rendered, because
				// every entry of the conditions list is combined with AND.
				ci.conditions.add(condition);
			}
			g.addClause(ci);
		}
		return g;
	}

	/**
	 * Records, in every clause, that a column is compared with a parameter; the equality text is
	 * built only at render time. The column expression is captured now, from
	 * originalColumnExpressions when set or else from the clause, so later changes to the clause's
	 * arrays do not change it.
	 */
	void addParameterBinding(int column, int columnType, int parameter,
			int parameterType) {
		for (int clause = 0; clause < this.getClauseCount(); clause++) {

			String[] columnExpressions = null;
			ClauseInfo ci = this.getClause(clause);

			if (originalColumnExpressions == null) {
				columnExpressions = ci.columnExpressions;
			} else {
				columnExpressions = originalColumnExpressions;
			}

			BindingInfo b = new BindingInfo(columnExpressions[column],
					ci.columnTables[column], column, columnType, parameter,
					parameterType);
			getClause(clause).bindings.add(b);
		}
	}

	/**
	 * Marks every clause DISTINCT and then nests this generator, so later operations apply to the
	 * distinct rows. The caller must use the returned generator.
	 */
	WrapperQueryGenerator setDistinct(WrapperQueryInfo wqi) {
		for (int clause = 0; clause < this.getClauseCount(); clause++) {

			ClauseInfo ci = this.getClause(clause);
			ci.distinct = true;
		}
		isSimple = false;
		return makeSubQuery(wrapperReference, this, wqi, queryContext);
	}

	/**
	 * Copies the sort positions and directions; true means ascending, as passed to addColumn in
	 * createDialectString. obOrder longer than obIndices makes the copy throw. A shorter one
	 * leaves the remaining entries false, which means descending.
	 */
	void setOrderByClause(int[] obIndices, boolean[] obOrder) {
		orderByIndices = new int[obIndices.length];
		orderByOrder = new boolean[obIndices.length];
		System.arraycopy(obIndices, 0, orderByIndices, 0, obIndices.length);
		System.arraycopy(obOrder, 0, orderByOrder, 0, obOrder.length);
		// Aliases are projected because the ORDER BY may refer to columns by alias. isSimple false
		// keeps join from merging this generator flat and losing the sort.
		projectAliases = true;
		isSimple = false;
	}

	/**
	 * Renders the expression once per clause, against originalColumnExpressions when set or else
	 * against that clause's current expressions. The result is appended to the clause's
	 * conditions, which are combined with AND. Returns this.
	 */
	WrapperQueryGenerator addCondition(ExpressionTree e, WrapperQueryInfo wqi)
			throws LeSelectException {
		WrapperQueryGenerator wq = this;
		for (int clause = 0; clause < wq.getClauseCount(); clause++) {
			String[] columnExpressions = null;

			ClauseInfo ci = wq.getClause(clause);

			if (originalColumnExpressions == null) {
				columnExpressions = ci.columnExpressions;
			} else {
				columnExpressions = originalColumnExpressions;
			}

			ci.conditions.add(e.toString(wrapperReference, wqi.getWrapperTranslator(),
					columnExpressions));
		}
		return wq;
	}

	/**
	 * Only clause 0 receives the ON condition, rendered against its current column expressions.
	 * onConditionIsEquality is left unchanged, unlike the index-based overload.
	 */
	void setOnCondition(ExpressionTree e, WrapperQueryInfo wqi)
			throws LeSelectException {
		this.getClause(0).onCondition = e.toString(wrapperReference,
				wqi.getWrapperTranslator(), this
						.getClause(0).columnExpressions);
	}

	/**
	 * The condition goes into the same list that addCondition fills, so it is rendered in each
	 * clause's WHERE part. It always uses the clause's current expressions and ignores
	 * originalColumnExpressions.
	 */
	void addHavingCondition(ExpressionTree e, WrapperQueryInfo wqi)
			throws LeSelectException {
		for (int clause = 0; clause < this.getClauseCount(); clause++) {

			ClauseInfo ci = this.getClause(clause);
			ci.conditions.add(e.toString(wrapperReference, wqi.getWrapperTranslator(),
					ci.columnExpressions));
		}
	}

	/**
	 * Adds to every clause an AND of equalities between columns of the left and right halves of a
	 * joined clause. generateCondition maps the indexes.
	 */
	void addCondition(int leftColumnCount, int[] leftIndex, int[] leftTypes,
			int[] rightIndex, int[] rightTypes, WrapperQueryInfo wqi) throws LeSelectException {
		for (int clause = 0; clause < this.getClauseCount(); clause++) {

			ClauseInfo ci = this.getClause(clause);
			ci.conditions.add(generateCondition(ci, leftColumnCount, leftIndex,
					leftTypes, rightIndex, rightTypes, wqi));
		}
	}

	/**
	 * Build the 'on condition' for each clause.
	 * 
	 * @param leftColumnCount
	 *            left column count
	 * @param leftIndex
	 *            left column/index
	 * @param leftTypes
	 *            left types
	 * @param rightIndex
	 *            right column/index
	 * @param rightTypes
	 *            right Types
	 * @param wqi
	 *            wrapper query info
	 * @throws LeSelectException
	 *             on error
	 */
	void setOnCondition(int leftColumnCount, int[] leftIndex, int[] leftTypes,
			int[] rightIndex, int[] rightTypes, WrapperQueryInfo wqi)
			throws LeSelectException {
		for (int clause = 0; clause < this.getClauseCount(); clause++) {
			// For each clause
			ClauseInfo ci = this.getClause(clause);
			ci.onCondition = generateCondition(ci, leftColumnCount, leftIndex,
					leftTypes, rightIndex, rightTypes, wqi);
			// Tells the join fragment that the ON condition consists only of equalities; the flag
			// reaches createJoinFragment when the FROM part is built.
			ci.onConditionIsEquality = true;
		}
	}

	/**
	 * Keeps and reorders columns in every clause: output position i takes input column
	 * columnsToRetain[i] and gets a fresh alias. A null array leaves the generator unchanged. With
	 * columnsToRetain = {2, 0}, the result has two columns, the old third followed by the old
	 * first.
	 */
	void project(int[] columnsToRetain) {
		if (columnsToRetain == null) {
			return;
		}
		for (int clause = 0; clause < this.getClauseCount(); clause++) {
			// These arrays are allocated for each clause, so no two clauses share array objects
			// after projection.
			String[] newColumnExpressions = new String[columnsToRetain.length];
			String[] newTableReferences = new String[columnsToRetain.length];
			int[] newColumnExpressionsTypes = new int[columnsToRetain.length];
			int[] newColumnTables = new int[columnsToRetain.length];
			int[] newColumnIndices = new int[columnsToRetain.length];
			int[] newColumnAliases = new int[columnsToRetain.length];

			ClauseInfo ci = this.getClause(clause);
			for (int i = 0; i < columnsToRetain.length; i++) {
				newColumnExpressions[i] = ci.columnExpressions[columnsToRetain[i]];
				newTableReferences[i] = ci.tableReferences[columnsToRetain[i]];
				newColumnExpressionsTypes[i] = ci.columnExpressionsTypes[columnsToRetain[i]];
				newColumnTables[i] = ci.columnTables[columnsToRetain[i]];
				newColumnIndices[i] = ci.columnIndices[columnsToRetain[i]];
				newColumnAliases[i] = wrapperQueryInfo.genNewColumnsAlias();
			}
			ci.columnExpressions = newColumnExpressions;
			ci.tableReferences = newTableReferences;
			ci.columnExpressionsTypes = newColumnExpressionsTypes;
			ci.columnTables = newColumnTables;
			ci.columnIndices = newColumnIndices;
			ci.columnAliases = newColumnAliases;
			// Order-by positions are remapped once, while handling clause 0, to the new positions:
			// with columnsToRetain = {2, 0}, a sort on old column 0 becomes a sort on column 1. A
			// sorted column that is not retained keeps its old index.
			if (orderByIndices != null && clause == 0) {
				for (int i = 0; i < orderByIndices.length; i++) {
					for (int j = 0; j < columnsToRetain.length; j++) {
						if (orderByIndices[i] == columnsToRetain[j]) {
							orderByIndices[i] = j;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Appends one computed column per expression tree to every clause, after the existing columns.
	 * Each tree is rendered against the clause's expressions and then wrapped by evaluateToString
	 * with the tree's output type. Computed columns have no table reference, table 0 and index 0.
	 */
	void addEvaluate(ExpressionTree[] e, WrapperQueryInfo wqi)
			throws LeSelectException {
		for (int clause = 0; clause < this.getClauseCount(); clause++) {

			ClauseInfo ci = this.getClause(clause);
			int len = ci.columnExpressions.length;
			String[] newColumnExpressions = new String[len + e.length];
			String[] newTableReferences = new String[len + e.length];
			int[] newColumnExpressionsTypes = new int[len + e.length];
			int[] newColumnTables = new int[len + e.length];
			int[] newColumnIndices = new int[len + e.length];
			int[] newColumnAliases = new int[len + e.length];
			for (int i = 0; i < len; i++) {
				newColumnExpressions[i] = ci.columnExpressions[i];
				newTableReferences[i] = ci.tableReferences[i];
				newColumnExpressionsTypes[i] = ci.columnExpressionsTypes[i];
				newColumnTables[i] = ci.columnTables[i];
				newColumnIndices[i] = ci.columnIndices[i];
				newColumnAliases[i] = ci.columnAliases[i];
			}
			for (int i = 0; i < e.length; i++) {
				// ci.columnExpressions is still the old array here, so a tree can refer only to
				// existing columns, not to one added earlier in this same call.
				String expression = e[i].toString(wrapperReference,
						wqi.getWrapperTranslator(), ci.columnExpressions);
				expression = wqi.getWrapperTranslator()
						.evaluateToString(e[i].getOutputType(), expression, e[i]);
				newColumnExpressions[i + len] = expression;
				newTableReferences[i + len] = null;
				newColumnExpressionsTypes[i + len] = e[i].getOutputType();
				newColumnTables[i + len] = 0;
				newColumnIndices[i + len] = 0;
				newColumnAliases[i + len] = wqi.genNewColumnsAlias();
			}
			ci.columnExpressions = newColumnExpressions;
			ci.tableReferences = newTableReferences;
			ci.columnExpressionsTypes = newColumnExpressionsTypes;
			ci.columnTables = newColumnTables;
			ci.columnIndices = newColumnIndices;
			ci.columnAliases = newColumnAliases;
		}
	}

	/**
	 * Prepends one analytic-function column per function id to clause 0 and then nests the result.
	 * Existing columns shift right by the number of functions: with 2 functions, old column 0
	 * moves to position 2. Other clauses are not changed.
	 */
	WrapperQueryGenerator addAnalyticalFunction(short[] functionIds, int[][] columnIndexes, int[][] partitionIndexes, int[][] orderByIndexes, boolean[][] orderByOrder, WrapperQueryInfo wqi)
					throws LeSelectException {
		WrapperQueryGenerator wq = this;

		ClauseInfo ci = wq.getClause(0);
		int len = ci.columnExpressions.length;
		String[] newColumnExpressions = new String[functionIds.length + len];
		String[] newTableReferences = new String[newColumnExpressions.length];
		int[] newColumnExpressionsTypes = new int[functionIds.length + len];
		int[] newColumnTables = new int[newColumnExpressions.length];
		int[] newColumnIndices = new int[newColumnExpressions.length];
		int[] newColumnAliases = new int[newColumnExpressions.length];
		StringBuffer newExpression = new StringBuffer();
		for (int i = 0; i < len; i++) {
			newColumnExpressions[(i + functionIds.length)] = ci.columnExpressions[i];
			newTableReferences[(i + functionIds.length)] = ci.tableReferences[i];
			newColumnExpressionsTypes[(i + functionIds.length)] = ci.columnExpressionsTypes[i];
			newColumnTables[(i + functionIds.length)] = ci.columnTables[i];
			newColumnIndices[(i + functionIds.length)] = ci.columnIndices[i];
			newColumnAliases[(i + functionIds.length)] = ci.columnAliases[i];
		}
		for (int i = 0; i < functionIds.length; i++) {
			newExpression.delete(0, newExpression.length());
			try {
				// Argument, partition and sort positions are indexes into the old column
				// expressions, which the translator receives along with them.
				newColumnExpressions[i] = wqi.getWrapperTranslator().analyticToString(AnalyticFunctionRepository.getFunctionName(functionIds[i]),
						columnIndexes[i], partitionIndexes[i], orderByIndexes[i],
						orderByOrder[i],
						ci.columnExpressions);
				// The result type is derived from the types of the argument columns, read from the
				// old type array at those same indexes.
				int[] argumentTypes = new int[columnIndexes[i].length];
				for (int j = 0; j < argumentTypes.length; j++) {
					int index = columnIndexes[i][j];
					argumentTypes[j] = ci.columnExpressionsTypes[index];
				}
				newColumnExpressionsTypes[i] = AnalyticFunctionRepository.getResultType(functionIds[i], argumentTypes);
			} catch (WrapperException e) {
				throw LeSelectExceptionHelper.createFromWrapper(
						wrapperReference, e);
			} catch (Exception e) {
				throw LeSelectExceptionHelper.createFromBadWrapper(
						wrapperReference, e);
			}
			newTableReferences[i] = null;
			newColumnTables[i] = 0;
			newColumnIndices[i] = 0;
			newColumnAliases[i] = wqi.genNewColumnsAlias();
		}
		ci.columnExpressions = newColumnExpressions;
		ci.tableReferences = newTableReferences;
		ci.columnExpressionsTypes = newColumnExpressionsTypes;
		ci.columnTables = newColumnTables;
		ci.columnIndices = newColumnIndices;
		ci.columnAliases = newColumnAliases;
		// Nesting makes the analytic columns plain columns of the outer query, so later conditions
		// and projections can refer to them.
		return makeSubQuery(wrapperReference, wq, wqi, queryContext);
	}

	/**
	 * Replaces every clause's columns with one aggregate per function, applied to the input column
	 * at the matching position in columnIndexes, then nests the result. With columnIndexes = {3},
	 * the single output column records index 4, the 1-based position of the aggregated input.
	 */
	WrapperQueryGenerator addAggregate(int[] columnIndexes,
			int[] aggregateFunctions, boolean[] distinctClauses,
			WrapperQueryInfo wqi) throws LeSelectException {
		WrapperQueryGenerator wq = this;

		WrapperExpressionTranslator translator = wqi.getWrapperTranslator();
		for (int clause = 0; clause < wq.getClauseCount(); clause++) {

			ClauseInfo ci = wq.getClause(clause);
			String[] newColumnExpressions = new String[aggregateFunctions.length];
			String[] newTableReferences = new String[aggregateFunctions.length];
			int[] newColumnExpressionsTypes = new int[aggregateFunctions.length];
			int[] newColumnTables = new int[aggregateFunctions.length];
			int[] newColumnIndices = new int[aggregateFunctions.length];
			int[] newColumnAliases = new int[aggregateFunctions.length];
			for (int i = 0; i < aggregateFunctions.length; i++) {
				String newExpression = null;
				try {
					newExpression = translator
							.aggregateToString(AggregateFunction
									.getName(aggregateFunctions[i]),
									ci.columnExpressionsTypes[columnIndexes[i]],
									ci.columnExpressions[columnIndexes[i]],
									distinctClauses[i]);
				} catch (WrapperException e) {
					throw LeSelectExceptionHelper.createFromWrapper(
							wrapperReference, e);
				} catch (Exception e) {
					throw LeSelectExceptionHelper.createFromBadWrapper(
							wrapperReference, e);
				}
				newTableReferences[i] = null;
				newColumnTables[i] = 0;
				// The 1-based position of the aggregated input is kept; toSapNWBIQuery uses it to
				// find the input column.
				newColumnIndices[i] = columnIndexes[i] + 1;
				newColumnExpressions[i] = newExpression;
				newColumnExpressionsTypes[i] = AggregateFunction
						.getResultType(aggregateFunctions[i],
								ci.columnExpressionsTypes[columnIndexes[i]]);
				newColumnAliases[i] = wqi.genNewColumnsAlias();
			}
			wq.getClause(clause).columnExpressions = newColumnExpressions;
			wq.getClause(clause).tableReferences = newTableReferences;
			wq.getClause(clause).columnExpressionsTypes = newColumnExpressionsTypes;
			wq.getClause(clause).columnTables = newColumnTables;
			wq.getClause(clause).columnIndices = newColumnIndices;
			wq.getClause(clause).columnAliases = newColumnAliases;
		}
		wq.isSimple = false;
		// wq is this same object, so passing this or wq makes no difference.
		return makeSubQuery(wrapperReference, this, wqi, queryContext);
	}

	/**
	 * Add aggregate functions with a group by.
	 * 
	 * @param columnIndexes
	 *            column Indexes
	 * @param aggregateFunctions
	 *            aggregate Functions
	 * @param distinctClauses
	 *            distinct Clauses
	 * @param groupByIndices
	 *            group by indices
	 * @param wqi
	 *            wrapper query info
	 * @param queryContext
	 *            query context
	 * @return an optimized query
	 * @throws LeSelectException
	 *             on error
	 */
	WrapperQueryGenerator addAggregate(int[] columnIndexes,
			int[] aggregateFunctions, boolean[] distinctClauses,
			int[] groupByIndices, WrapperQueryInfo wqi, ServerQueryContext queryContext)
			throws LeSelectException {
		WrapperExpressionTranslator translator = wrapperQueryInfo
				.getWrapperTranslator();
		// The output has the group-by columns first, at positions 0 to gpLength-1, followed by one
		// column per aggregate.
		int gpLength = groupByIndices.length;
		int newColumnIndices[] = new int[gpLength + aggregateFunctions.length];
		WrapperQueryGenerator wq = null;
		// With more than one clause, as after a set operation, the grouping always runs over a
		// subquery.
		if (this.getClauseCount() <= 1) {
			// Send the group by along with the aggregate on the
			// table. That way, no sub query needs to be created.
			boolean makeSubquery = false;

			for (int i = 0; i < groupByIndices.length; i++) {
				String expression = this.getClause(0).columnExpressions[groupByIndices[i]];
				// The pattern accepts only plain column references of the form T3."NAME": a T,
				// optional digits, a dot and a double-quoted name. Any other group-by expression
				// forces a subquery.
				String pattern = "T\\d*\\.\".*\""; //$NON-NLS-1$

				if (!expression.matches(pattern)) {
					makeSubquery = true;
					break;
				}
			}

			// 1-based group-by positions are filled only on this path. On the multi-clause path,
			// those entries keep index 0.
			for (int i = 0; i < groupByIndices.length; i++) {
				newColumnIndices[i] = groupByIndices[i] + 1;
			}

			// A subquery exposes the same columns in the same order, so groupByIndices and
			// columnIndexes still apply to wq's clause 0.
			if (makeSubquery) {
				wq = makeSubQuery(wrapperReference, this, wqi, queryContext);
			} else {
				wq = this;
			}
		} else {
			wq = makeSubQuery(wrapperReference, this, wqi, queryContext);
		}

		ClauseInfo ci = wq.getClause(0);
		String[] newColumnExpressions = new String[gpLength + aggregateFunctions.length];
		String[] newTableReferences = new String[gpLength + aggregateFunctions.length];
		int[] newColumnExpressionsTypes = new int[gpLength + aggregateFunctions.length];
		int[] newColumnTables = new int[gpLength + aggregateFunctions.length];
		int[] newColumnAliases = new int[gpLength + aggregateFunctions.length];

		// Build the group by expressions.
		ci.groupByExpressions = new String[gpLength];
		// Each group-by expression is translated and then written back into its column, so the
		// projected column and the GROUP BY text are the same string.
		for (int i = 0; i < gpLength; i++) {
			String groupByExpression = translator.groupByExpressionToString(
					ci.columnExpressionsTypes[groupByIndices[i]],
					ci.columnExpressions[groupByIndices[i]]);
			ci.groupByExpressions[i] = groupByExpression;

			// Replace by value
			ci.columnExpressions[groupByIndices[i]] = groupByExpression;
		}

		// Group-by columns keep their table references but get table 0. The fresh aliases let the
		// enclosing subquery refer to them.
		for (int i = 0; i < gpLength; i++) {
			newColumnExpressions[i] = ci.columnExpressions[groupByIndices[i]];
			newTableReferences[i] = ci.tableReferences[groupByIndices[i]];
			newColumnExpressionsTypes[i] = ci.columnExpressionsTypes[groupByIndices[i]];

			// always create an alias !
			newColumnAliases[i] = wqi.genNewColumnsAlias();
		}

		// Aggregates read the column expressions after the write-back above, so an aggregate over
		// a group-by column uses the translated form.
		for (int i = 0; i < aggregateFunctions.length; i++) {
			String newExpression = null;
			try {
				newExpression = translator
						.aggregateToString(AggregateFunction
								.getName(aggregateFunctions[i]),
								ci.columnExpressionsTypes[columnIndexes[i]],
								ci.columnExpressions[columnIndexes[i]],
								distinctClauses[i]);
			} catch (WrapperException e) {
				throw LeSelectExceptionHelper.createFromWrapper(
						wrapperReference, e);
			} catch (Exception e) {
				throw LeSelectExceptionHelper.createFromBadWrapper(
						wrapperReference, e);
			}
			newTableReferences[gpLength + i] = null;
			newColumnTables[gpLength + i] = 0;
			newColumnIndices[gpLength + i] = columnIndexes[i] + 1;
			newColumnExpressions[gpLength + i] = newExpression;
			newColumnExpressionsTypes[gpLength + i] = AggregateFunction
					.getResultType(aggregateFunctions[i],
							ci.columnExpressionsTypes[columnIndexes[i]]);
			newColumnAliases[gpLength + i] = wqi.genNewColumnsAlias();
		}

		ci.columnExpressions = newColumnExpressions;
		ci.tableReferences = newTableReferences;
		ci.columnExpressionsTypes = newColumnExpressionsTypes;
		ci.columnTables = newColumnTables;
		ci.columnIndices = newColumnIndices;
		ci.columnAliases = newColumnAliases;
		// The grouped generator is nested once more, so conditions added later filter the
		// aggregated rows, not the input rows.
		wq.isSimple = false;
		return makeSubQuery(wrapperReference, wq, wqi, queryContext);
	}

	/**
	 * Rendering errors are logged and replaced with a fixed marker string, so toString does not
	 * propagate LeSelectException.
	 */
	public String toString() {
		try {
			return getSQLString();
		} catch (LeSelectException e) {
			TraceLog.Error(e, "Can not generate the query in the dialect of the source"); //$NON-NLS-1$
			return "<internal error: can not generate fragment query>"; //$NON-NLS-1$
		}
	}

	/**
	 * Generate the query and fill replace parameters.
	 * 
	 * @param queryParametersIterator
	 *            iterator
	 * @param level
	 *            level of subquery
	 * @return query with parameters
	 * @throws LeSelectException
	 *             on error
	 */
	private String createDialectString(
			QueryParametersIterator queryParametersIterator, int level)
			throws LeSelectException {

		// A plain native query is returned untouched. No parameters are bound and none are drawn
		// from the iterator.
		if (isNativeQuery) {
			return nativeQuery;
		}
		SQLDialect dialect = wrapperQueryInfo.getWrapperTranslator()
				.getDialect();
		WrapperExpressionTranslator translator = wrapperQueryInfo
				.getWrapperTranslator();

		// if the parameterized native query is used return the parameterized
		// native string bound with the string represents the bound variables.
		if (isParameterizedNativeQuery) {
			// Bound values come from the stored constant nodes, not from the iterator.
			String[] parameters = getNativeParameters(translator, bindingParameters);
			return parameterizedNativeQuery.bind(parameters).toString();
		}

		StringBuffer sb = new StringBuffer();

		/**
		 * name of the set operator, null if none
		 */
		String setOperatorName;

		// set the Set operation for UNION, INTERSECT, EXCEPT
		switch (setOperator) {

		case 1:
			setOperatorName = "UNION ALL"; //$NON-NLS-1$
			break;
		case 2:
			setOperatorName = "UNION"; //$NON-NLS-1$
			break;
		case 3:
			setOperatorName = "INTERSECT ALL"; //$NON-NLS-1$
			break;
		case 4:
			setOperatorName = "INTERSECT DISTINCT"; //$NON-NLS-1$
			break;
		case 5:
			setOperatorName = "EXCEPT ALL"; //$NON-NLS-1$
			break;
		case 6:
			setOperatorName = "EXCEPT DISTINCT"; //$NON-NLS-1$
			break;
		default:
			// Any other code, including the initial -1 when no set operator was given, yields no
			// name. With a single clause, the name is never inserted.
			setOperatorName = null;
		}

		for (int clause = 0; clause < this.getClauseCount(); clause++) {
			ClauseInfo ci = this.getClause(clause);

			// Between clauses the operator word is inserted with spaces on both sides, for example
			// " UNION ALL ".
			if (clause > 0) {
				sb.append(" "); //$NON-NLS-1$
				sb.append(setOperatorName);
				sb.append(" "); //$NON-NLS-1$
			}
			SelectFragment selectFragment = dialect.createSelectFragment();
			// Level 0 is the top query, and each nested subquery is rendered with one more.
			selectFragment.setLevel(level);
			selectFragment.setDistinct(ci.distinct);

			for (int i = 0; i < ci.columnExpressions.length; i++) {
				// The last flags tell the translator whether the column is distinct and whether it
				// belongs to a set operation.
				String expression = translator .projectToString(
						ci.columnExpressionsTypes[i], ci.columnExpressions[i],
						ci.distinct, setOperatorName != null, level);

				if (projectAliases) {
					// Aliases always come from clause 0, so every clause of a set operation
					// exposes the same names at the same positions.
					String alias = translator.createColumnAlias(getClause(0).columnAliases[i]);

					selectFragment.addProjection(expression, alias);
				} else {
					selectFragment.addProjection(expression);
				}
			}
			sb.append(selectFragment.getFragmentString());

			// Select Clause built.
			int dialectJoinType;
			// Convert the wrapper join type into the dialect join type
			switch (ci.joinType) {
			// Code 0 is the inner join; the other codes come from OuterJoinNode and are mapped to
			// the dialect's constants.
			case 0:
				dialectJoinType = JoinFragment.INNER_JOIN;
				break;
			case OuterJoinNode.LEFT_OUTER_JOIN:
				dialectJoinType = JoinFragment.LEFT_OUTER_JOIN;
				break;
			case OuterJoinNode.RIGHT_OUTER_JOIN:
				dialectJoinType = JoinFragment.RIGHT_OUTER_JOIN;
				break;
			case OuterJoinNode.FULL_OUTER_JOIN:
				dialectJoinType = JoinFragment.FULL_OUTER_JOIN;
				break;
			default:
				TraceLog.Error("Internal error, unknown join type: " + ci.joinType); //$NON-NLS-1$
				throw new LeSelectInternalException("Unknown join type !"); //$NON-NLS-1$
			}

			// Create the SQL join fragment using the dialect
			JoinFragment joinFragment = dialect.createJoinFragment(
					dialectJoinType, ci.onConditionIsEquality);
			// Tables go into the join fragment in list order. Base tables bring their names and
			// cardinality, and nested generators are rendered recursively one level deeper.
			for (int i = 0; i < ci.tables.size(); i++) {
				if (ci.tables.get(i) instanceof TableInfo) {
					TableInfo ti = (TableInfo) ci.tables.get(i);
					joinFragment.addJoin(ti.tableName, ti.qualifiedTableName,
							translator.createTableAlias(ci.tablesAliases.get(i)
									.intValue()), ti.cardinality);
				} else {
					StringBuffer sbQuery = new StringBuffer();
					SubQueryFragment subQueryFragment = dialect
							.createSubQueryFragment();

					sbQuery.append(subQueryFragment.getPrefixString());

					WrapperQueryGenerator nQuery = (WrapperQueryGenerator) ci.tables
							.get(i);

					// The same iterator is passed down, so a subquery's bindings draw their
					// parameters at the point where the subquery appears in the text.
					sbQuery.append(nQuery.createDialectString(
							queryParametersIterator, level + 1));
					sbQuery.append(subQueryFragment.getSuffixString());

					joinFragment.addJoin(
								sbQuery.toString(),
								translator.createTableAlias(ci.tablesAliases.get(i)
										.intValue()));
				}
			}
			// The join fragment decides where the ON condition goes. Any part it cannot put in the
			// FROM text is returned by getWhereFragmentString.
			joinFragment.addCondition(ci.onCondition);
			// From clause built
			sb.append(" FROM "); //$NON-NLS-1$
			sb.append(joinFragment.getFromFragmentString());

			// where fragment can contains 'on condition' for outer join
			String additionalWhereClause = joinFragment.getWhereFragmentString();

			// where conditions
			String whereCondition = null;
			// Subqueries in FROM have already drawn their parameters above, so this clause's
			// bindings take the following ones, matching their order in the text. Without a
			// parameter set, each binding renders a ? placeholder.
			if (ci.bindings.size() > 0) {
				String result = null;
				for (int i = 0; i < ci.bindings.size(); i++) {
					BindingInfo b = ci.bindings.get(i);
					String parameter = (queryParametersIterator == null) ? "?" //$NON-NLS-1$
							: queryParametersIterator.next();
					String eq = generateEqualityCondition(b.getVariable(), b
							.getColumnType(), parameter, b.getParameterType(),
							wrapperQueryInfo, wrapperReference);
					// generateAndCondition returns the right side when the left side is null, so
					// the first equality starts the chain.
					result = generateAndCondition(result, eq, wrapperQueryInfo, wrapperReference);
				}
				whereCondition = result;
			}
			if (ci.conditions.size() > 0) {
				String result = null;
				for (int i = 0; i < ci.conditions.size(); i++) {
					String es = ci.conditions.get(i);
					result = generateAndCondition(result, es, wrapperQueryInfo, wrapperReference);
				}
				// The stored conditions are combined with AND among themselves and then AND-ed
				// after the binding equalities.
				whereCondition = generateAndCondition(whereCondition, result,
						wrapperQueryInfo, wrapperReference);
			}

			// Conditions that the join fragment moved out of FROM are appended last.
			if (additionalWhereClause.length() > 0) {
				whereCondition = generateAndCondition(whereCondition,
						additionalWhereClause, wrapperQueryInfo, wrapperReference);
			}

			if (whereCondition != null) {
				sb.append(" WHERE "); //$NON-NLS-1$
				sb.append(whereCondition);
			}

			// GROUP BY lists the stored expressions, which addAggregate also wrote into the
			// projection.
			if (ci.groupByExpressions != null) {
				sb.append(" GROUP BY "); //$NON-NLS-1$
				for (int i = 0; i < ci.groupByExpressions.length; i++) {
					if (i > 0) {
						sb.append(", "); //$NON-NLS-1$
					}
					sb.append(ci.groupByExpressions[i]);
				}
			}
		}
		// ORDER BY is rendered once after all clauses, so for a set operation it sorts the
		// combined rows using clause 0's columns.
		if (orderByIndices != null) {
			sb.append(" "); //$NON-NLS-1$
			OrderByFragment orderByFragment = dialect.createOrderByFragment();
			for (int i = 0; i < orderByIndices.length; i++) {
				int columnIndex = orderByIndices[i];
				boolean ascending = orderByOrder[i];

				int type = getClause(0).columnExpressionsTypes[columnIndex];
				String columnId;

				// 0: by alias, 1: by position, 2: by expression
				switch (translator.getOrderByOption(type)) {
				case WrapperExpressionTranslator.ORDER_BY_OPTION_COLUMN_ALIAS:
					columnId = translator
							.createColumnAlias(getClause(0).columnAliases[columnIndex]);
					break;
				case WrapperExpressionTranslator.ORDER_BY_OPTION_COLUMN_INDEX:
					// Positions are written 1-based: column index 2 becomes "3".
					columnId = String.valueOf(columnIndex + 1);
					break;
				case WrapperExpressionTranslator.ORDER_BY_OPTION_COLUMN_EXPRESSION:
					columnId = getClause(0).columnExpressions[columnIndex];
					break;
				default:
					// An unexpected option falls back to the alias form, as in the first case.
					TraceLog.Warning("Unexpected value for order by option." + //$NON-NLS-1$
							"Defaulting to alias option"); //$NON-NLS-1$
					columnId = translator .createColumnAlias(getClause(0).columnAliases[columnIndex]);
				}
				String orderByExpression = translator
						.orderByExpressionToString(type, columnId);
				orderByFragment.addColumn(orderByExpression, ascending);
			}
			sb.append(orderByFragment.getFragmentString());
		}
		// Without a query context, the dialect's extra fragment is requested with a null locale.
		if (queryContext != null) {
			sb
				.append(dialect.getExtraFragment(level, queryContext.getConnectionContext().getDataLocale()));
		} else {
			sb.append(dialect.getExtraFragment(level, null));
		}
		return sb.toString();
	}

	/**
	 * Renders without parameter values. The XML and isSAPNWBI dialects use their own builders, and
	 * the others get ? for every binding.
	 */
	public String getSQLString() throws LeSelectException {

		SQLDialect dialect = wrapperQueryInfo.getWrapperTranslator()
				.getDialect();
		if (dialect.isXML()) {
			return toXPlanDialectQuery();
		}

		else if (dialect.isSAPNWBI()) {
			return toSapNWBIQuery(null);
		}
		return createDialectString(null, 0);
	}

	public String getSQLString(WrapperQueryParameterSet parameterSet)
			throws LeSelectException {

		SQLDialect dialect = wrapperQueryInfo.getWrapperTranslator()
				.getDialect();
		// The XML dialect cannot be rendered with parameters and fails with a fatal error, even
		// when the set is null.
		if (dialect.isXML()) {
			throw new LeSelectFatalError("Internal Error");
		}

		else if (dialect.isSAPNWBI()) {
			// For SapNWBI, a null set gives ? placeholders, as in getSQLString().
			if (parameterSet == null) {
				return toSapNWBIQuery(null);
			}
			return toSapNWBIQuery(new QueryParametersIterator(wrapperQueryInfo,
					parameterSet));

		}
		if (parameterSet == null) {
			return createDialectString(null, 0);
		}

		// A fresh iterator is created on each call, so parameter 1 always goes to the first
		// binding met while rendering.
		return createDialectString(new QueryParametersIterator(wrapperQueryInfo,
				parameterSet), 0);
	}

	/**
	 * Simplify input query. Some queries like this: (select *) , can be
	 * simplified by 1 level. This method returns true if it detects this kind
	 * of query.
	 * 
	 * @param input
	 *            input
	 * @return true if a simplification can occur
	 */
	private boolean simplifySelectStar(WrapperQueryGenerator input) {
		// First check: only one clause and no distinct and no conditions
		// and no group by. FROM select

		if ((input.getClauseCount() > 1) || (input.orderByIndices != null)) {
			// Rejects inputs with several clauses or with an ORDER BY of their own.
			return false;
		}

		ClauseInfo clause = input.getClause(0);

		// Also rejects a clause that joins, deduplicates, groups, filters or has bindings.
		if ((clause.tables.size() != 1) || (clause.distinct)
				|| (clause.groupByExpressions != null)
				|| (clause.conditions.size() != 0)
				|| (clause.bindings.size() != 0)) {
			return false;
		}

		if (!(clause.tables.get(0) instanceof WrapperQueryGenerator)) {
			return false;
		}

		WrapperQueryGenerator ret = (WrapperQueryGenerator) clause.tables.get(0);

		// The outer select must have exactly as many columns as the inner one.
		if (input.getColumnExpressions(0).length != ret.getClause(0).columnIndices.length) {
			return false;
		}

		int alias = input.getClause(0).tablesAliases.get(0).intValue();

		// Each outer column must be exactly the reference makeSubQuery would build for the inner
		// column at the same position. A projection that reorders or drops columns is therefore
		// not simplified.
		for (int i = 0; i < input.getColumnExpressions(0).length; i++) {
			String exp = wrapperQueryInfo.wrapperTranslator
					.createColumnExpression(alias, ret.getClause(0).tableReferences[i],
							ret.getClause(0).columnAliases[i], ret.getClause(0).columnExpressions[i]);

			if (!input.getColumnExpressions(0)[i].equals(exp)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Valid only when every table of the clause is a TableInfo; a nested generator causes a
	 * ClassCastException.
	 */
	String[] getTables(int clause) {
		ClauseInfo ci = getClause(clause);
		String[] s = new String[ci.tables.size()];
		for (int i = 0; i < ci.tables.size(); i++) {
			s[i] = ((TableInfo) ci.tables.get(i)).qualifiedTableName;
		}
		return s;
	}

	int getColumnCount(int clause) {
		return getClause(clause).columnExpressions.length;
	}

	String[] getColumnExpressions(int clause) {
		return getClause(clause).columnExpressions;
	}

	int[] getColumnExpressionsTypes(int clause) {
		return getClause(clause).columnExpressionsTypes;
	}


	int[] getColumnTables(int clause) {
		return getClause(clause).columnTables;
	}

	int[] getColumnIndices(int clause) {
		return getClause(clause).columnIndices;
	}

	/**
	 * Maps each parameter position to its bound column, so b[p] is the column for parameter p.
	 * Returns null when there are no bindings. Bindings (column 4, parameter 0) and (column 1,
	 * parameter 1) give {4, 1}. Parameter numbers must run from 0 to size-1, or the array index
	 * fails.
	 */
	int[] getParameters(int clause) {
		ClauseInfo ci = getClause(clause);
		if (ci.bindings.size() == 0) {
			return null;
		}
		int[] b = new int[ci.bindings.size()];
		for (int i = 0; i < ci.bindings.size(); i++) {
			BindingInfo binding = ci.bindings.get(i);
			int p = binding.getParameter();
			b[p] = binding.getColumn();
		}
		return b;
	}

	/**
	 * Returns null, not an empty array, when the clause has no bindings.
	 */
	BindingInfo[] getBindings(int clause) {
		ClauseInfo ci = getClause(clause);
		if (ci.bindings.size() == 0) {
			return null;
		}
		BindingInfo[] bi = new BindingInfo[ci.bindings.size()];
		return ci.bindings.toArray(bi);
	}

	/**
	 * Returns null, not an empty array, when the clause has no conditions.
	 */
	String[] getConditions(int clause) {
		ClauseInfo ci = getClause(clause);
		if (ci.conditions.size() == 0) {
			return null;
		}

		String[] s = new String[ci.conditions.size()];
		return ci.conditions.toArray(s);
	}

	/**
	 * Walks the tree and replaces each nested generator that is only a select of all columns of a
	 * single subquery, as tested by simplifySelectStar, with that subquery, removing one level.
	 * The tree is changed in place and this is returned.
	 */
	WrapperQueryGenerator simplify() {
		for (int i = 0; i < getClauseCount(); i++) {
			ClauseInfo clauseInfo = getClause(i);
			for (int j = 0; j < clauseInfo.tables.size(); j++) {
				Object tableO = clauseInfo.tables.get(j);
				if (!(tableO instanceof TableInfo)) {
					WrapperQueryGenerator tWqg = (WrapperQueryGenerator) tableO;
					// The child is simplified before it is tested, so its own nested tables are
					// already reduced.
					tWqg.simplify();
					if (simplifySelectStar(tWqg)) {
						WrapperQueryGenerator res = (WrapperQueryGenerator) tWqg
								.getClause(0).tables.get(0);

						// The replacement takes over the removed level's column aliases, because
						// the enclosing clause's column references were built from those aliases.
						res.getClause(0).columnAliases = tWqg.getClause(0).columnAliases;

						// Change query.
						clauseInfo.tables.remove(j);
						// The replacement goes back at position j, so it stays paired with its
						// entry in tablesAliases.
						clauseInfo.tables.add(j, res);
					}
				}
			}
		}
		return this;
	}

	/**
	 * Builds an AND of equalities over a joined clause whose left side fills the first
	 * leftColumnCount columns. With leftColumnCount 3, leftIndex {1} and rightIndex {0}, columns 1
	 * and 3 are compared. Types are looked up by column index, not by i. An empty leftIndex
	 * returns null.
	 */
	private String generateCondition(ClauseInfo ci, int leftColumnCount,
			int[] leftIndex, int[] leftTypes, int[] rightIndex,
			int[] rightTypes, WrapperQueryInfo wqi) throws LeSelectException {
		String result = null;
		for (int i = 0; i < leftIndex.length; i++) {
			String eq = generateEqualityCondition(
					ci.columnExpressions[leftIndex[i]],
					leftTypes[leftIndex[i]],
					ci.columnExpressions[leftColumnCount + rightIndex[i]],
					rightTypes[rightIndex[i]], wqi, wrapperReference);
			result = generateAndCondition(result, eq, wqi, wrapperReference);
		}
		return result;
	}

	/**
	 * Asks the translator for an "=" comparison. Translator failures become LeSelectExceptions
	 * tied to the wrapper.
	 */
	private static String generateEqualityCondition(String leftExpression,
			int leftType, String rightExpression, int rightType,
			WrapperQueryInfo wqi, WrapperReference wrapperReference)
			throws LeSelectException {
		WrapperExpressionTranslator wet = wqi.getWrapperTranslator();
		try {
			return wet.comparisonToString("=", new int[] {
					leftType, rightType }, new String[] { leftExpression, rightExpression },
					new WrapperExpressionMetaData[] { EXPRESSION_META_DATA,
							EXPRESSION_META_DATA });
		} catch (WrapperException e) {
			throw LeSelectExceptionHelper.createFromWrapper(
					wrapperReference, e);
		} catch (Exception e) {
			throw LeSelectExceptionHelper.createFromBadWrapper(
					wrapperReference, e);
		}
	}

	/**
	 * A null left side returns the right side unchanged, so a chain can start from null. A null
	 * right side is passed to the translator as it is.
	 */
	private static String generateAndCondition(String leftExpression,
			String rightExpression, WrapperQueryInfo wqi,
			WrapperReference wrapperReference) throws LeSelectException {
		if (leftExpression == null) {
			return rightExpression;
		}

		WrapperExpressionTranslator wet = wqi.getWrapperTranslator();
		try {
			return wet.logicalToString("AND", new String[] {
					leftExpression, rightExpression });
		} catch (WrapperException e) {
			throw LeSelectExceptionHelper.createFromWrapper(
					wrapperReference, e);
		} catch (Exception e) {
			throw LeSelectExceptionHelper.createFromBadWrapper(
					wrapperReference, e);
		}
	}

	/**
	 * Generates a SAP NW BI query for this WrapperQueryGenerator.
	 * 
	 * @param it iterator
	 * @return generated query
	 * @throws LeSelectException
	 *             on error
	 */
	String toSapNWBIQuery(QueryParametersIterator it)
			throws LeSelectException {
		SapNWBIQuery query = new SapNWBIQuery();
		return toSapNWBIQuery(query, it).toString();
	}

	/**
	 * @param query
	 *            query to fill
	 * @param queryParametersIterator
	 *            iterator
	 * @return query
	 * @throws LeSelectException
	 *             on error
	 */
	private SapNWBIQuery toSapNWBIQuery(SapNWBIQuery query,
			QueryParametersIterator queryParametersIterator)
			throws LeSelectException {

		// Only single-clause generators can be translated, so set operations fail here.
		if (clauses.size() > 1) {
			throw new LeSelectInternalException(
					"Query not supported (clauses.size() > 1)");
		}
		ClauseInfo clause = clauses.get(0);
		// When the first table is a nested generator, the inner generator fills the query first,
		// and this level then adds aggregates, projections and conditions on top.
		if (clause.tables.get(0) instanceof WrapperQueryGenerator) {

			// Every path returns the query it was given, so query2 and query are the same object.
			SapNWBIQuery query2 = ((WrapperQueryGenerator) clause.tables.get(0)).toSapNWBIQuery(query, queryParametersIterator);

			// See if an aggregate is present in the clause.
			// If so, add appropriate information to the SapNWBIQuery object.

			String[] colExprs = clause.columnExpressions;
			boolean aggDetected = false;
			// Aggregates are recognised by the prefix of the rendered expression. A count( prefix
			// becomes a count of all rows, whatever its argument.
			for (int i = 0; i < colExprs.length; i++) {
				// sum
				if (colExprs[i].startsWith("sum(")) {
					query2.addAggregateOnColumnRead(clause.columnIndices[i], "sum");
					aggDetected = true;
					// min
				} else if (colExprs[i].startsWith("min(")) {
					query2.addAggregateOnColumnRead(clause.columnIndices[i], "min");
					aggDetected = true;
					// max
				} else if (colExprs[i].startsWith("max(")) {
					query2.addAggregateOnColumnRead(clause.columnIndices[i], "max");
					aggDetected = true;
					// count
				} else if (colExprs[i].startsWith("count(")) {
					query2.addCountStar();
					aggDetected = true;
				}
			}
			// A GROUP BY without any aggregate is marked as group-by alone.
			if (!aggDetected && clause.groupByExpressions != null && clause.groupByExpressions.length > 0) {
				query2.setIsGroupByAlone(true);
				aggDetected = true;
			}
			// Without aggregates at this level, each projected column is traced through
			// columnIndices to the inner clause's column. Inner aggregates give SUM, MIN or MAX,
			// or COUNT_STAR for a count.
			if (!aggDetected) {
				ClauseInfo clauseUnder = ((WrapperQueryGenerator) clause.tables
						.get(0)).clauses.get(0);
				for (int i = 0; i < clause.columnIndices.length; i++) {
					// columnIndices are 1-based, hence the minus one.
					String colExpr = clauseUnder.columnExpressions[clause.columnIndices[i] - 1];
					String agg = null;
					if (colExpr.startsWith("sum(")) {
						agg = "SUM";
					} else if (colExpr.startsWith("min(")) {
						agg = "MIN";
					} else if (colExpr.startsWith("max(")) {
						agg = "MAX";
					} else if (colExpr.startsWith("count(")) {
						query2.addProjectedColumn("COUNT_STAR");
						continue;
					}
					// If the inner clause itself reads from a generator, the column is passed on
					// by its inner index. Otherwise the column name is cut out of the expression
					// text.
					if (clauseUnder.tables.get(0) instanceof WrapperQueryGenerator) {
						int idx = clauseUnder.columnIndices[clause.columnIndices[i] - 1];
						query2.addProjectedColumnIndex(idx, agg);
					} else {
						// The substring from 7 strips a three-letter function name, its opening
						// parenthesis and a three-character alias prefix; for example
						// "sum(T1.AMT)" yields "AMT". A plain reference such as "T1.AMT" only
						// has its three-character alias prefix stripped.
						String colName = (agg == null) ? colExpr.substring(3)
								: colExpr.substring(7, colExpr.length() - 1);
						query.addProjectedColumn(colName, agg);
					}
				}
			}

			// Add where clauses
			List<String> conditions = clause.conditions;
			// At most one stored condition is accepted; binding equalities are then AND-ed onto
			// it.
			if (conditions.size() > 1) {
				throw new LeSelectInternalException(
						"Query not supported (conditions.size() > 1)");
			}
			String whereCondition;
			if (conditions.size() == 0) {
				whereCondition = null;
			} else {
				whereCondition = conditions.get(0);
			}

			if (clause.bindings.size() > 0) {
				String result = null;
				for (int i = 0; i < clause.bindings.size(); i++) {
					BindingInfo b = clause.bindings.get(i);
					// Parameters are drawn in binding order; without an iterator each becomes ?.
					String parameter = (queryParametersIterator == null) ? "?"
							: queryParametersIterator.next();
					String eq = generateEqualityCondition(b.getVariable(), b
							.getColumnType(), parameter, b.getParameterType(),
							wrapperQueryInfo, wrapperReference);
					whereCondition = generateAndCondition(whereCondition, eq,
							wrapperQueryInfo, wrapperReference);
				}
			}
			if (whereCondition != null) {
				query2.addConditions(whereCondition);
			}

			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("SAP BW query: " + query);
			}
			return query2;
		}

		// Where the clause[0].tables[0] is a table itself

		if (clause.tables.size() > 1) {
			throw new LeSelectInternalException(
					"Query not supported (clause.tables.size() > 1)");
		}

		// Base case: a single TableInfo supplies the table name and the columns to read.
		TableInfo ti = (TableInfo) clause.tables.get(0);
		query.setTableName(ti.tableName);

		// Generate the columns to read
		String[] colExprs = clause.columnExpressions;
		for (int i = 0; i < colExprs.length; i++) {
			// Only expressions starting with the three characters T1. are read as plain columns,
			// with that prefix dropped.
			if (colExprs[i].startsWith("T1.")) {
				query.addColumnRead(colExprs[i].substring(3));
				// TODO: Is it feasible to support more than SIMPLE
				// AGGREGATE ?
			} else if (colExprs[i].matches("...\\(.*\\)")) {
				// The function name is the first three characters, so only three-letter functions
				// match this pattern. For example, max(T1.QTY) gives max and QTY.
				String agg = colExprs[i].substring(0, 3);
				String colName = colExprs[i].substring(7,
						colExprs[i].length() - 1);
				query.addColumnRead(colName, agg);
			} else if (colExprs[i].matches("count\\('\\*'\\)")) {
				query.addCountStar();
			} else if (colExprs[i].equals("'*'")) {
				// Nothing to do
			} else {
				// Any other expression form is rejected.
				throw new LeSelectInternalException("Column expression unknown:"
						+ colExprs[i]);
			}
		}

		// Add where clauses
		List<String> conditions = clause.conditions;
		// At most one stored condition is accepted here too; binding equalities are AND-ed onto it
		// below.
		if (conditions.size() > 1) {
			throw new LeSelectInternalException(
					"Query not supported (conditions.size() > 1)");
		}
		String whereCondition;
		if (conditions.size() == 0) {
			whereCondition = null;
		} else {
			whereCondition = conditions.get(0);
		}

		if (clause.bindings.size() > 0) {
			String result = null;
			for (int i = 0; i < clause.bindings.size(); i++) {
				BindingInfo b = clause.bindings.get(i);
				String parameter = (queryParametersIterator == null) ? "?"
						: queryParametersIterator.next();
				String eq = generateEqualityCondition(b.getVariable(), b
						.getColumnType(), parameter, b.getParameterType(),
						wrapperQueryInfo, wrapperReference);
				whereCondition = generateAndCondition(whereCondition, eq,
						wrapperQueryInfo, wrapperReference);
			}
		}
		if (whereCondition != null) {
			query.addConditions(whereCondition);
		}
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("SAP BW query: " + query);
		}
		return query;
	}

	/**
	 * Builds a DOM document, fills it with the plan from getSubXPlan and serialises it.
	 * Parser-configuration and XML errors become internal exceptions. The plan is serialised
	 * twice: once for logging and once for the result.
	 */
	private String toXPlanDialectQuery() throws LeSelectInternalException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();
			org.w3c.dom.Node xplan = getSubXPlan(builder, doc);
			TraceLog.M("XPlan Query:"
					+ XPlanTools.serializeXPlanNodeToString(xplan));
			return XPlanTools.serializeXPlanNodeToString(xplan);
		} catch (ParserConfigurationException e) {
			throw new LeSelectInternalException(
					e.getLocalizedMessage());
		} catch (XMLException e) {
			throw new LeSelectInternalException(
					e.getLocalizedMessage());
		}
	}

	/**
	 * @param builder
	 *            builder
	 * @param document
	 *            document
	 * @return the subXPlan
	 */
	private org.w3c.dom.Node getSubXPlan(DocumentBuilder builder,
			Document document) throws LeSelectInternalException, XMLException {

		// The plan root holds a project node listing clause 0's column expressions, when there are
		// any, and under it clause 0's join tree. Other clauses are not used.
		org.w3c.dom.Node xplan = XPlanFactory.createXPlanNode(document);
		org.w3c.dom.Node currentNode = xplan;
		/* Clauses */
		if (getClauseCount() > 0) {
			/* Projection clause */
			ClauseInfo ci = getClause(0);
			if (ci.columnExpressions.length > 0) {
				org.w3c.dom.Node projectNode = XPlanFactory.createProjectNode(
						builder, document, ci.columnExpressions);
				currentNode.appendChild(projectNode);
				currentNode = projectNode;
			}
			org.w3c.dom.Node tempTable = getJoinNode(ci, builder, document,
					null, null);

			currentNode.appendChild(tempTable);
		}
		return xplan;
	}

	/**
	 * Builds a left-deep join tree from the clause's tables: the first table becomes the current
	 * node, and each further table is joined to it with a new join node. Base tables become scan
	 * nodes carrying this clause's conditions and bindings plus those passed down. Nested
	 * generators are expanded in place from their clause 0.
	 */
	private org.w3c.dom.Node getJoinNode(ClauseInfo ci, DocumentBuilder builder,
			Document document, List<String> upperConditions,
			List<BindingInfo> upperBindings) throws LeSelectInternalException,
			XMLException {
		org.w3c.dom.Node tempTable = null;
		for (int i = 0; i < ci.tables.size(); i++) {
			org.w3c.dom.Node tableNode = null;
			if (ci.tables.get(i) instanceof TableInfo) {
				TableInfo ti = (TableInfo) ci.tables.get(i);
				// pass clause and upper ones down
				List<String> newConditions = new LinkedList<String>();

				newConditions.addAll(ci.conditions);

				if (upperConditions != null) {
					newConditions.addAll(upperConditions);
				}

				List<BindingInfo> newBindings = new LinkedList<BindingInfo>();
				newBindings.addAll(ci.bindings);
				if (upperBindings != null) {
					newBindings.addAll(upperBindings);
				}
				org.w3c.dom.Node scanNode = getScanClause(builder, document,
						ti.qualifiedTableName, newConditions, newBindings);
				tableNode = scanNode;
			} else {
				WrapperQueryGenerator nQuery = (WrapperQueryGenerator) ci.tables
						.get(i);
				// Only this clause's conditions and bindings are handed down, not those this call
				// received from above.
				tableNode = nQuery.getJoinNode(nQuery.clauses.get(0), builder,
						document, ci.conditions, ci.bindings);
			}
			if (i > 0) {
				org.w3c.dom.Node joinNode = createJoinNode(document,
						ci.joinType);
				// The tree built so far is deep-cloned before being attached, so the new join node
				// holds its own copy.
				joinNode.appendChild(tempTable.cloneNode(true));
				joinNode.appendChild(tableNode);
				List<String> conditions;

				// Inner joins use the clause's conditions as join equalities, and left outer joins
				// use the ON condition. Other join types fail.
				if (ci.joinType == 0) {
					conditions = ci.conditions;
				} else if (ci.joinType == OuterJoinNode.LEFT_OUTER_JOIN) {
					conditions = new LinkedList<String>();
					conditions.add(ci.onCondition);
				} else {
					TraceLog.Error("Internal error, unsupported or unknown join type: " + ci.joinType); //$NON-NLS-1$
					throw new LeSelectInternalException(
							"Unsupported or unknown join type !"); //$NON-NLS-1$
				}
				org.w3c.dom.Node[] equalities = getEqualityFromConditions(
						builder, document, conditions);
				if (equalities != null) {
					for (int j = 0; j < equalities.length; j++) {
						joinNode.appendChild(equalities[j]);
					}
				}
				tempTable = joinNode;
			} else {
				tempTable = tableNode;
			}
		}
		return tempTable;
	}

	/**
	 * @param builder
	 *            builder
	 * @param document
	 *            document
	 * @param conditions
	 *            conditions
	 * @return the equalities from the conditions
	 */
	private static org.w3c.dom.Node[] getEqualityFromConditions(
			DocumentBuilder builder, Document document,
			List<String> conditions) throws XMLException {

		// Only the first non-blank condition is parsed, and its equalities are returned. Returns
		// null when every condition is blank or the list is empty.
		for (int i = 0; i < conditions.size(); i++) {
			if (conditions.get(i).trim().length() > 0) {
				org.w3c.dom.Node boundVariable = XPlanTools.createXPlanNodeFromString(
						builder, document, conditions.get(i));
				return XPlanTools.getEqualitiesFromBindingsNode(boundVariable);
			}
		}
		return null;
	}

	/**
	 * @param document
	 *            document
	 * @param joinType
	 *            join type
	 * @return the join node corresponding to the join type
	 */
	private org.w3c.dom.Node createJoinNode(Document document, int joinType)
			throws LeSelectInternalException {
		org.w3c.dom.Node joinNode = null;
		switch (joinType) {
		// Only inner (code 0) and left outer joins map to plan nodes; any other code fails.
		case 0:
			joinNode = XPlanFactory.createJoinNode(document);
			break;
		// Only INNER and LEFT_OUTER are supported
		case OuterJoinNode.LEFT_OUTER_JOIN: {
			joinNode = XPlanFactory.createLOJNode(document);
			break;
		}
		default:
			TraceLog.Error("Internal error, unsupported or unknown join type: " + joinType); //$NON-NLS-1$
			throw new LeSelectInternalException(
					"Unsupported or unknown join type !"); //$NON-NLS-1$
		}
		return joinNode;
	}

	/**
	 * @param builder
	 *            builder
	 * @param document
	 *            document
	 * @param tableName
	 *            table Name
	 * @param conditions
	 *            conditions
	 * @param bindingInfos binding infos
	 * @return the scan node
	 */
	private org.w3c.dom.Node getScanClause(DocumentBuilder builder,
			Document document, String tableName, List<String> conditions,
			List<BindingInfo> bindingInfos) throws XMLException {
		// Each non-blank condition is parsed as a plan fragment, and every variable and value pair
		// found becomes a bound variable of this table's scan.
		org.w3c.dom.Node scanNode = XPlanFactory.createScanNode(document,
				tableName);
		org.w3c.dom.Node bindingsNode = XPlanFactory
				.createScanBindingsNode(document);
		scanNode.appendChild(bindingsNode);
		for (int i = 0; i < conditions.size(); i++) {
			if (conditions.get(i).trim().length() > 0) {
				org.w3c.dom.Node boundVariable = XPlanTools
						.createXPlanNodeFromString(builder, document, conditions
								.get(i));
				String[][] variableNames = XPlanTools
						.getVariableNameAndValueFromBoundVariable(boundVariable);

				for (int j = 0; j < variableNames.length; j++) {
					org.w3c.dom.Node variable = XPlanFactory.createVariableName(
							document, variableNames[j][0], tableName);
					org.w3c.dom.Node bVar = XPlanFactory.createBoundVariable(
							document, (Element) variable, variableNames[j][1]);
					XPlanFactory.addBoundVarsToBindingNode(bindingsNode, bVar);
				}
			}
		}
		// A binding is added only when element 1 of the column lookup equals this scan's table
		// name; it is added as a bound variable with value ?.
		for (int k = 0; k < bindingInfos.size(); k++) {
			BindingInfo binding = bindingInfos.get(k);
			String[] columnInfo = XPlanTools
					.getTableAndColumnNameFromColumnNode(builder, document,
							binding.getVariable());
			if (tableName.equals(columnInfo[1])) {
				org.w3c.dom.Node node1 = XPlanFactory.createBoundVariable(
						document, (Element) XPlanTools
								.createXPlanNodeFromString(builder, document,
										binding.getVariable()), "?");
				XPlanFactory.addBoundVarsToBindingNode(bindingsNode, node1);
			}
		}
		return scanNode;
	}

	/**
	 * Get native strings from constant nodes.
	 * 
	 * @param translator
	 *            of source
	 * @param parameters
	 *            list of constant nodes
	 * @return array of native strings
	 */
	private String[] getNativeParameters(WrapperExpressionTranslator translator,
			List<ConstantNode> parameters) throws LeSelectException {
		// A null or empty list returns null, which is then what bind() receives.
		if (parameters == null) {
			return null;
		}
		if (parameters.size() == 0) {
			return null;
		}
		String[] nativeStrings = new String[parameters.size()];
		try {
			for (int i = 0; i < nativeStrings.length; i++) {
				// Each constant is rendered with the translator method for its output type,
				// passing its own null flag.
				switch (parameters.get(i).getOutputType()) {
				case WrapperTypes.BOOLEAN:
					nativeStrings[i] = translator.booleanToString(parameters.get(i).getValue().booleanValue(),
									parameters.get(i).isNull());
					break;
				case WrapperTypes.DATE:
					nativeStrings[i] = translator.dateToString(parameters.get(i).getValue().dateValue(),
							parameters.get(i).isNull());
					break;
				case WrapperTypes.DECIMAL:
					nativeStrings[i] = translator.decimalToString(parameters.get(i).getValue().decimalValue(),
							parameters.get(i).isNull());
					break;
				case WrapperTypes.DOUBLE:
					nativeStrings[i] = translator.doubleToString(parameters.get(i).getValue().doubleValue(),
							parameters.get(i).isNull());
					break;
				case WrapperTypes.INTEGER:
					nativeStrings[i] = translator.intToString(parameters.get(i).getValue().intValue(),
							parameters.get(i).isNull());
					break;
				case WrapperTypes.NULL:
					nativeStrings[i] = translator.nullToString();
					break;
				case WrapperTypes.STRING:
					nativeStrings[i] = translator.stringToString(parameters.get(i).getValue().stringValue(),
							parameters.get(i).isNull());
					break;
				case WrapperTypes.TIME:
					nativeStrings[i] = translator.timeToString(parameters.get(i).getValue().timeValue(),
							parameters.get(i).isNull());
					break;
				case WrapperTypes.TIMESTAMP:
					nativeStrings[i] = translator.timestampString(parameters.get(i).getValue().timestampValue(), 
							parameters.get(i).isNull());
					break;
				// An unknown type leaves null at that position of the result.
				default:
					// Constant node has unknown type
					break;
				}
			}
		} catch (WrapperException e) {
			// Only WrapperException is converted; other exceptions propagate unchanged.
			throw LeSelectExceptionHelper.createFromWrapper(wrapperReference, e);
		}
		return nativeStrings;
	}
}
