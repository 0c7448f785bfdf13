/*
 * Represents a native query string run against a single source as a scan access node in the
 * optimizer plan. The constructor binds the node to that source's localization and capabilities.
 * The cost-related methods report no key, a row count of -1 and undefined column statistics, so
 * nothing about the result is estimated from the query text. toQueryPlan turns the analyzer's
 * table metadata into per-column arrays and its Constant parameters into executor ConstantNodes.
 * It then asks the plan factory for a submittable native select that carries the query string.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ExpressionFactory;
import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.analyser.Constant;
import com.torvevia.datafederator.server.engine.analyser.NativeQuery;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.executor.expressions.ConstantNode;
import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.database.CapabilitiesImpl;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.ArrayList;
import java.util.List;

public class NativeQueryAccessNodeImpl extends ScanAccessNodeImpl {
	/**
	 * Kept with its NativeQuery type so the query string and parameters can be read without
	 * casting the node handed to the superclass.
	 */
	NativeQuery analyzerNode;

	QueryContext queryContext;

	public NativeQueryAccessNodeImpl(PlanNodeImpl parent, NativeQuery analyzerNode, QueryContext queryContext,
			BindingPattern bindingPattern) throws LeSelectException {
		super(parent, analyzerNode, queryContext, bindingPattern);
		// Assigned after super(...) returns, so any localization the superclass constructor set is
		// replaced by one tied to the native query's source.
		localization = new Localization(analyzerNode.getSource(), queryContext);
		// Capabilities are set from the same source, and with compare-on-equals enabled two
		// localizations are compared on their capabilities as well.
		localization.setCompareCapabilitiesOnEquals(true);
		localization.setCapabilities(new CapabilitiesImpl(analyzerNode.getSource()));
		this.analyzerNode = analyzerNode;
		this.queryContext = queryContext;

	}

	private NativeQuery getAnalyzerNode() {
		return this.analyzerNode;
	}

	/**
	 * The plan dump line is just the prefix followed by the native query text; no children or
	 * columns are printed.
	 */
	protected String toIndentedString(String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append(analyzerNode.getNativeQueryString());
		return sb.toString();
	}

	/**
	 * Always false whatever candidate key or filters are given, so no uniqueness is ever claimed
	 * for the rows of a native query.
	 */
	public boolean hasKey(List candidateKey, List filters) throws LeSelectException {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getRowCount() throws LeSelectException {
		// Returns the fixed value -1 on every call; no size estimate is computed for the native
		// query.
		return -1L;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#getColumnInfo(PlanVariable)
	 */
	public ColumnInfo getColumnInfo(PlanVariable var) {
		// The same answer is built for every variable: distinct count and equality-selection
		// result count are NOT_DEFINED, and no index is reported.
		ColumnInfo result = new ColumnInfo();
		result.setNbDistinctValues(ColumnInfo.NOT_DEFINED);
		result.setNbResultsOnEqSel(ColumnInfo.NOT_DEFINED);
		result.setHasIndex(false);
		return result;
	}

	/**
	 * Returns the associated node in a QueryPlan tree used for the execution.
	 */
	protected QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal) throws LeSelectException {

		TableMetaData tableMetaData = analyzerNode.getTableMetaData();

		// Builds parallel arrays indexed by column position 0..n-1, so entry i of names, types,
		// sizes and scales all describe the same column; names are the source-qualified ones.
		int nbColumns = tableMetaData.getColumnCount();
		int[] columnTypes = new int[nbColumns];
		int[] columnSizes = new int[nbColumns];
		int[] columnScales = new int[nbColumns];
		String[] columnNames = new String[nbColumns];
		for (int indexColumns = 0; indexColumns < nbColumns; indexColumns++) {
			columnTypes[indexColumns] = tableMetaData.getColumnType(indexColumns);
			columnNames[indexColumns] = tableMetaData.getSourceQualifiedColumnName(indexColumns);
			columnSizes[indexColumns] = tableMetaData.getColumnSize(indexColumns);
			columnScales[indexColumns] = tableMetaData.getColumnScale(indexColumns);
		}

		List<Constant> analyzerParameters = getAnalyzerNode().getParameters();
		// Stays null when the analyzer has no parameters, so the factory then receives null rather
		// than an empty list.
		List<ExpressionNode> executorParameters = null;

		// A null list and an empty list are treated alike. For example, two parameters, INTEGER 5
		// then STRING "a", yield two ConstantNodes in that same order.
		if (analyzerParameters != null && analyzerParameters.size() > 0) {
			// Try to convert Constant into ConstantNode
			ExpressionFactory exprFactory = getPlanTree().getExpressionTreeFactory().getExpressionFactory();
			executorParameters = new ArrayList<ExpressionNode>(analyzerParameters.size());
			for (int i = 0; i < analyzerParameters.size(); i++) {
				int type = analyzerParameters.get(i).getType();
				ConstantNode constant = null;
				// type ids of the analyzer constant
				switch (type) {
				case WrapperTypes.INTEGER:
					constant = (ConstantNode) exprFactory.genConstant(analyzerParameters.get(i).intValue());
					break;
				case WrapperTypes.BOOLEAN:
					constant = (ConstantNode) exprFactory.genConstant(analyzerParameters.get(i).booleanValue());
					break;
				case WrapperTypes.DOUBLE:
					constant = (ConstantNode) exprFactory.genConstant(analyzerParameters.get(i).doubleValue());
					break;
				case WrapperTypes.STRING:
					constant = (ConstantNode) exprFactory.genConstant(analyzerParameters.get(i).stringValue());
					break;
				case WrapperTypes.TIMESTAMP:
					constant = (ConstantNode) exprFactory.genConstant(analyzerParameters.get(i).timestampValue());
					break;
				case WrapperTypes.TIME:
					constant = (ConstantNode) exprFactory.genConstant(analyzerParameters.get(i).timeValue());
					break;
				case WrapperTypes.DATE:
					constant = (ConstantNode) exprFactory.genConstant(analyzerParameters.get(i).dateValue());
					break;
				case WrapperTypes.NULL:
					// A NULL parameter carries no value, so the type code itself is passed to
					// build a null constant.
					constant = (ConstantNode) exprFactory.genNullConstant(type);
					break;
				case WrapperTypes.DECIMAL:
					constant = (ConstantNode) exprFactory.genConstant(analyzerParameters.get(i).decimalValue());
					break;
				default:
					break;
				}
				// The add runs once per analyzer parameter, so executor parameter i always
				// corresponds to analyzer parameter i.
				executorParameters.add(constant);
			}
		}

		// The factory gets the query string, the converted parameters, the column arrays and the
		// retained-column selection from computeColumnsToRetain.
		return theQPFactory.genSubmitableNativeSelectQuery(getAnalyzerNode().getNativeQueryString(), executorParameters,
				columnNames, columnTypes, columnSizes, columnScales, computeColumnsToRetain());
	}

}
