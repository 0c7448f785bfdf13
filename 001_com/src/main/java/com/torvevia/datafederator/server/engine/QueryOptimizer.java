package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Turns an analysed SQL query into an executable plan, or into an annotated text plan for display.
 */
public interface QueryOptimizer {
    /**
     * Generate the best plan using the default settings.
     * @param query Query to optimize
     * @param queryContext the query context
     * @param factory ExpressionTreeFactory used for expression tree parsing
     * @param planFactory QueryPlanFactory
     * @return the best QueryPlan.
     * @throws LeSelectException
     */
    public QueryPlan generateBestPlan(AnalysedSQLQuery query,
                                      QueryContext queryContext, ExpressionTreeFactory factory, QueryPlanFactory planFactory)
    throws LeSelectException;

    /**
     * Generate the plan using the specified settings.
     * @param query Query to optimize
     * @param queryContext the query context
     * @param factory ExpressionTreeFactory used for expression tree parsing
     * @param optimizationFlags given setting flags
     * @param indent indentation of the output
     * @return Indented string plan.
     * @throws LeSelectException when the plan could not be generated
     */
    public String generatePlanWithAnnotations(AnalysedSQLQuery query,
                                              QueryContext queryContext, ExpressionTreeFactory factory,
                                              int optimizationFlags,
                                              String indent) throws LeSelectException;
}
