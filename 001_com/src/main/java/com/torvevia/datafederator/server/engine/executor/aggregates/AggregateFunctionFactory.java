package com.torvevia.datafederator.server.engine.executor.aggregates;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.executor.ExecutableAggregate;
import com.torvevia.datafederator.server.engine.executor.ExecutorExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

/**
 * AggregateFunctionFactory Delivers a concrete instance of an
 * ExecutableAggregate object
 */
public class AggregateFunctionFactory {

    /**
     * 
     * Creates an aggregate function.
     * 
     * @param function
     *            column aggregation function
     * @param columnHolder
     *            aggregation argument
     * @param collation
     *            collation for string comparison
     * @return the newly created ExecutableAggregate
     * @exception LeSelectException
     *                thrown if the function or the external type is not supported.
     */
    public static ExecutableAggregate createAggregateFunction(int function, ValueHolder columnHolder,
            Collation collation) throws LeSelectException {
        // Function codes map 1 AVG, 2 COUNT, 3 MIN, 4 MAX, 5 SUM; MIN and MAX alone take the
        // collation, as they compare strings.
        switch (function) {
            // AVG
            case AggregateFunction.AVG:
                return new Avg(columnHolder);

            // COUNT
            case AggregateFunction.COUNT:
                return new Count(columnHolder);

            // MIN
            case AggregateFunction.MIN:
                return new Min(columnHolder, collation);

            // MAX
            case AggregateFunction.MAX:
                return new Max(columnHolder, collation);

            // SUM
            case AggregateFunction.SUM:
                return new Sum(columnHolder);

            default:
                // Any other code fails here rather than returning null.
                throw ExecutorExceptionHelper.unknownAggregate(function);
        }
    }
}
