/*
 * Checks whether a view or an SQL query can run without "no binding" errors by driving it through
 * the engine's query analyser and optimizer. validateView finds the view by name, wraps its
 * definition so each mandatory input column is compared with a parameter marker, and hands the SQL
 * to the public validateSQLQuery. That overload builds a FakeQueryContext whose metadata comes
 * from the federation layer and passes it to the private overload. The private overload parses,
 * analyses and plans the query. A NO_BINDING failure becomes a list of column groups, other engine
 * errors become InputColumnsValidationException, and OutOfMemoryError is logged and rethrown.
 */
package com.sap.datafederator.inputcolumns.impl;

import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.QualifiedColumnName;
import com.torvevia.datafederator.server.engine.QueryAnalyser;
import com.torvevia.datafederator.server.engine.QueryOptimizer;
import com.torvevia.datafederator.server.engine.analyser.ParsedQuery;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserImpl;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.factory.ExpressionTreeFactoryImpl;
import com.torvevia.datafederator.server.engine.optimizer.QueryOptimizerImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.datafederator.consumption.Column;
import com.sap.datafederator.consumption.FederationLayer;
import com.sap.datafederator.consumption.InputStatus;
import com.sap.datafederator.consumption.View;
import com.sap.datafederator.inputcolumns.IQualifiedColumnName;
import com.sap.datafederator.inputcolumns.InputColumnService;
import com.sap.datafederator.inputcolumns.InputColumnsValidationException;
import com.sap.datafederator.service.exception.CheckedLeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

public class InputColumnServiceImpl implements InputColumnService {

	/**
	 * Scans the views in order and returns the first whose name equals viewName exactly,
	 * case-sensitively; if none matches it logs and throws a ViewNotFoundException keyed
	 * validation error.
	 */
	private View getView(String viewName, FederationLayer model) throws InputColumnsValidationException {

		for (View view : model.getViews()) {
			if (viewName.equals(view.getName())) {
				return view;
			}
		}
		TraceLog.Error("View not found: " + viewName);
		throw new InputColumnsValidationException("ViewNotFoundException", viewName);
	}

	// Wraps the view definition so that every mandatory input column is bound to a parameter
	private String solveInputColumnsByConstant(View view) {
		String sql = view.getDefinition();

		List<Column> inputColumns = getMandatoryInputColumns(view);

		// Example: mandatory columns A and B give SELECT * FROM (def) AS VIEW WHERE ("A"= ?) AND
		// ("B"= ?); with no mandatory columns the definition is returned unchanged.
		if (inputColumns.size() > 0) {
			StringBuffer sb = new StringBuffer();

			sb.append("SELECT * FROM (");
			sb.append(sql);
			sb.append(") AS VIEW WHERE ");
			for (int i = 0; i < inputColumns.size(); i++) {
				Column column = inputColumns.get(i);
				if (i > 0)
					sb.append(" AND ");
				sb.append('(');
				// Double quotes make the name a delimited identifier, so its case is kept when
				// matched against the view's output columns.
				sb.append("\"" + column.getName() + "\"");
				sb.append("= ?");
				sb.append(')');
			}
			return sb.toString();
		}
		return sql;
	}

	/**
	 * Keeps the view's column order and only columns whose input status is MANDATORY; the list is
	 * empty when there are none.
	 */
	private List<Column> getMandatoryInputColumns(View view) {
		List<Column> inputColumns = new ArrayList<Column>();

		for (Column column : view.getColumns())
			if (column.getInputStatus() == InputStatus.MANDATORY) {
				inputColumns.add(column);
			}

		return inputColumns;

	}

	/**
	 * @return Each list of IQualifiedColumnNames gives a possible group of
	 *         input columns which have to be applied in order to avoid
	 *         "no binding" errors caused by inadequately applied input
	 *         columns/parameters. Returns an empty list if there are no
	 *         "no binding" issues.
	 */
	public List<List<IQualifiedColumnName>> validateView(String viewName, FederationLayer federationLayer)
			throws InputColumnsValidationException {
		View view = getView(viewName, federationLayer);
		String sql = solveInputColumnsByConstant(view);

		// The FederationLayer argument selects the public overload, which builds the query context
		// before validation.
		return validateSQLQuery(sql, federationLayer);
	}

	/**
	 * @return Each list of IQualifiedColumnNames gives a possible group of
	 *         input columns which have to be applied in order to avoid
	 *         "no binding" errors caused by inadequately applied input
	 *         columns/parameters. Returns an empty list if there are no
	 *         "no binding" issues.
	 */
	private List<List<IQualifiedColumnName>> validateSQLQuery(String sql, QueryContext queryContext)
			throws InputColumnsValidationException, OutOfMemoryError {

		AnalysedSQLQuery query = null;
		QueryAnalyser queryAnalyser = null;
		ParsedQuery parsedQuery = null;
		try {
			queryAnalyser = new QueryAnalyserImpl();

			parsedQuery = queryAnalyser.parse(sql);
			query = queryAnalyser.analyse(parsedQuery, queryContext);
			// The guard avoids building the query string when this trace level is off.
			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("Analysed Query: " + query);
			}
		} catch (OutOfMemoryError e) {
			TraceLog.Error("Out of memory in Analyser.");
			throw e;
		} catch (LeSelectException e) {
			TraceLog.Error("Error in Analyser.");
			throw new InputColumnsValidationException("DFException", new CheckedLeSelectException(e));
		}
		// Planning is run only to see whether it fails; the plan is built through
		// FakeQueryPlanFactory and not kept.
		try {
			QueryOptimizer queryOptimizer = new QueryOptimizerImpl();
			queryOptimizer.generateBestPlan(query, queryContext, new ExpressionTreeFactoryImpl(queryContext),
					new FakeQueryPlanFactory());
		} catch (OutOfMemoryError e) {
			TraceLog.Error("Out of memory in Optimizer.");
			throw e;
		} catch (LeSelectException e) {
			// Example: if argument 2 holds [[T.A], [T.B, T.C]], two groups are returned, one with
			// a proxy for A and one with proxies for B and C.
			if (e.getMessageKey().equals("NO_BINDING")) {
				// The third argument holds the candidate groups of columns that need a binding
				List<List<IQualifiedColumnName>> resultList = new ArrayList<List<IQualifiedColumnName>>();
				List<List<QualifiedColumnName>> columnList = (List<List<QualifiedColumnName>>) e.getArguments()[2];
				for (List<QualifiedColumnName> columns : columnList) {
					List<IQualifiedColumnName> newList = new ArrayList<IQualifiedColumnName>();
					for (QualifiedColumnName column : columns) {
						IQualifiedColumnName newColumn = new QualifiedColumnNameProxy(column.getQualifiedName(),
								column.getAlias(), column.getColumnName());
						newList.add(newColumn);
					}
					resultList.add(newList);

				}
				return resultList;
			} else {
				TraceLog.Error("Input column validation service error.", new Object[] { e });
				throw new InputColumnsValidationException("DFException",
						new CheckedLeSelectException(e));
			}

		}

		// Reached only when planning finished without error, meaning every input column had a
		// binding.
		return new ArrayList<List<IQualifiedColumnName>>();
	}

	/**
	 * Builds the context from the SQL text, which can itself fail with LeSelectException, then
	 * attaches the federation layer as metadata provider before analysis resolves names through
	 * it.
	 */
	public List<List<IQualifiedColumnName>> validateSQLQuery(String sqlQuery, FederationLayer federationLayer)
			throws InputColumnsValidationException {
		FakeQueryContext queryContext = null;

		try {
			queryContext = new FakeQueryContext(sqlQuery);
		} catch (LeSelectException e) {
			TraceLog.Error(e.getLocalizedMessage());
			throw new InputColumnsValidationException("DFException", new CheckedLeSelectException(
					e));
		}
		queryContext.setMetadataProvider(new FederationLayerMetadataProvider(federationLayer));
		return validateSQLQuery(sqlQuery, queryContext);
	}

}
