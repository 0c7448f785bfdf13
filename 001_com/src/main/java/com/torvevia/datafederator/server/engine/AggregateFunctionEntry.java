/*
 * Describes one aggregate function in the function catalog. Its name, category and description all
 * come from the aggregate id through AggregateFunction and FunctionDescriptionHelper, while the
 * signatures are kept exactly as passed in. AggregateFunction's static block creates one entry per
 * aggregate and keys its map by getName().
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionEntry;
import com.torvevia.datafederator.server.engine.executor.functions.Signature;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

class AggregateFunctionEntry implements FunctionEntry {
	
	/**
	 * An aggregate id such as AggregateFunction.COUNT. An id outside the five known ones gives the
	 * name "unknown".
	 */
	private int aggId;
	private Signature[] signatures;

	public AggregateFunctionEntry(int aggId, Signature[] signatures) {
		this.aggId = aggId;
		this.signatures = signatures;
	}
	
	public int getAggId() {
		return aggId;
	}

	public String getCategory(Locale locale) {
		return FunctionDescriptionHelper.getDescription(AggregateFunction.AGGREGATE_FUNCTION_CATEGORY_KEY, locale);
	}

	public String getDescription(Locale locale) {
		return FunctionDescriptionHelper.getDescription(AggregateFunction.getDescriptionKey(this.aggId), locale);
	}

	public String getName() {
		return AggregateFunction.getName(this.aggId);
	}

	/**
	 * Returns the stored array itself, so callers and this entry share it.
	 */
	public Signature[] getSignatures() {
		return signatures;
	}

	public ExpressionNode getInstance( int resultType, Collation resultCollation, ExpressionNode[] args, QueryContext queryContext ) throws LeSelectException {
		return null;
	}

}
