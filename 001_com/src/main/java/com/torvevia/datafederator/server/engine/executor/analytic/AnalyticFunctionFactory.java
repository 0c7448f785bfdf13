/*
 * Maps an analytic function code to a new aggregate object. Single-argument functions take only
 * the first entry of holders; MAX and MIN also receive the function collation. RANK instead takes
 * the ordering holders, the indexes into them, their directions and the collations.
 */
package com.torvevia.datafederator.server.engine.executor.analytic;

import com.torvevia.datafederator.server.engine.AnalyticFunctionRepository;
import com.torvevia.datafederator.server.engine.executor.ExecutableAggregate;
import com.torvevia.datafederator.server.engine.executor.ExecutorExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.aggregates.Avg;
import com.torvevia.datafederator.server.engine.executor.aggregates.Count;
import com.torvevia.datafederator.server.engine.executor.aggregates.Max;
import com.torvevia.datafederator.server.engine.executor.aggregates.Min;
import com.torvevia.datafederator.server.engine.executor.aggregates.Sum;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

public class AnalyticFunctionFactory {
	/**
	 * Create an  AnalyticFunction aggregate with the following parameters
	 * 
	 * @param function
	 *            the analytic function code
	 * @param holders
	 *            the column holders for the function
	 * @return the created analytic function
	 * @throws LeSelectException
	 *             in case of AnalyticFunction creation problem
	 */
	public static ExecutableAggregate createAnalyticFunction(short function,Collation functionCollation,ValueHolder[] holders,ValueHolder[] orderHolders, int[] orderIndex, boolean[] order,Collation[] groupingCollations)
			throws LeSelectException {
		// Unknown codes throw instead of returning null, so callers always receive a usable object
		// or an exception.
		switch (function) {
			case AnalyticFunctionRepository.COUNT:
				// Only holders[0] is read, so extra entries are ignored; an empty array would fail
				// with an index exception.
				return new Count(holders[0]);

			case AnalyticFunctionRepository.SUM:
				return new Sum(holders[0]);

			case AnalyticFunctionRepository.AVG:
				return new Avg(holders[0]);

			case AnalyticFunctionRepository.MAX:
				// Only MAX and MIN receive a collation, because they compare string values.
				return new Max(holders[0],functionCollation);

			case AnalyticFunctionRepository.MIN:
				return new Min(holders[0],functionCollation);

			case AnalyticFunctionRepository.PREC:
				return new Prec(holders[0]);

			case AnalyticFunctionRepository.RANK:
				// groupingCollations becomes the collation list Rank uses to compare ordering
				// columns, and orderIndex selects positions in orderHolders.
				return new Rank(orderHolders,orderIndex,order,groupingCollations);

			default:
				throw ExecutorExceptionHelper.unknownAggregate(function);
		}
	}
}
