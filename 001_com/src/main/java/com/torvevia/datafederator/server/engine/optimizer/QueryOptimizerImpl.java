package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.QueryOptimizer;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.commands.explain.QueryPlanFormatter;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngineWithAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceRuleFactory;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceRuleFactoryImpl;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.List;

/**
 * Implementation of QueryOptimizer.
 *
 */
public final class QueryOptimizerImpl implements QueryOptimizer
{
    /**
     * QueryOptimizerImpl constructor.
     * @throws LeSelectException
     */
    public QueryOptimizerImpl() throws LeSelectException {
        // The constructor only logs; each call builds its own factory and inference engine, so
        // instances hold no state.
        TraceLog.S("New Optimizer created");
    }

    /**
     * Builds the initial plan for a given query and optimizes it.
     * @throws LeSelectException
     * @param query
     * @return the optimized PlanNode for that query
     */
    private final PlanNode computePlan(AnalysedSQLQuery query, QueryContext queryContext, ExpressionTreeFactory etf) throws LeSelectException {
        PlanNode thePlan = generateInitialPlan(query, queryContext, etf);
        // A null strategy lets InferenceEngine pick its own default.
        thePlan = generateOptimizedPlan(thePlan, null);
        return thePlan;
    }


    /**
     * Creates an ExecutionPlan for the query, using a query plan factory provided
     * @param query
     * @param queryContext
     * @param etf
     * @param queryPlanFactory
     * @return the execution plan
     * @throws LeSelectException
     */
	public final QueryPlan generateBestPlan(AnalysedSQLQuery query, QueryContext queryContext, ExpressionTreeFactory etf, QueryPlanFactory queryPlanFactory)
    throws LeSelectException
    {
        try {
            PlanNode thePlan = computePlan(query, queryContext, etf);
            return generateExecutionPlan(thePlan, queryPlanFactory);
        } catch (LeSelectException e) {
            // Rethrown as is so that it is not wrapped again by the generic handler below.
            throw e;
        } catch (OptimizerException e) {
            // Wrap the optimizer exception into a LeSelectException
            TraceLog.Error(e, "[OPT] Query cannot be optimized: optimizer exception" + e.toString());
            // Optimizer exceptions become internal LeSelectExceptions, keeping the original as
            // cause for the trace.
            LeSelectException le = NewOptimizerExceptionHelper.internalError("Query cannot be optimized: optimizer exception");
            le.initCause(e);
            throw le;
        } catch (Exception e) {
                TraceLog.Error(e,
                               "[OPT] Query cannot be optimized: Internal exception");
                // Every other exception, including runtime ones, reaches the caller only as an
                // internal LeSelectException.
                throw NewOptimizerExceptionHelper.internalError("Query cannot be optimized: optimizer exception", e);
        }
    }




    /**
     * Creates a PlanNode from the parsed SQL query.
     * @param query
     * @param queryContext
     * @throws LeSelectException
     */
    public final  PlanNode generateInitialPlan(AnalysedSQLQuery query, QueryContext queryContext, ExpressionTreeFactory etf)
    throws LeSelectException
    {
        PlanFactory theFactory = new PlanFactoryASQLQ(query, queryContext, etf);
        // The check avoids building the message when tracing is off.
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("start Building initial Plan");
        }
        return theFactory.buildPlan();
    }

    /**
     * Runs the optimization algorithm on a initialPlan and returns
     * a new optimized PlanNode.
     * @param aPlanRoot
     * @param inferenceStrategy
     * @throws LeSelectException
     */
    public final  PlanNode generateOptimizedPlan(PlanNode aPlanRoot, InferenceStrategy inferenceStrategy)
    throws LeSelectException
    {
    	if (TraceLog.S.wouldTrace()) {
    		// Guarded because toString on the whole plan tree can be costly.
    		TraceLog.S("Plan before optimization:\n" + aPlanRoot.toString());
    	}
    	return new InferenceEngine().optimize(aPlanRoot, inferenceStrategy);
	}

	/**
     * Given an optimized PlanNode, do the necessary transformations to obtain
     * the plan in the format needed for execution
     * @param aPlanRoot
     * @param theQPFactory
     * @throws LeSelectException
     */
    public final  QueryPlan generateExecutionPlan(PlanNode aPlanRoot, QueryPlanFactory theQPFactory)
    throws LeSelectException
    {
    	return aPlanRoot.toQueryPlan(theQPFactory);
    }

    
    /**
     * Builds the plan for the query, runs the given number of optimization stages
     * and prints the resulting tree with its annotations.
     * <p>
     * <strong> Debug Interface </strong>
     * @param query AnalysedSQLQuery
     * @param queryContext QueryContext
     * @param etf ExpressionTreeFactory
     * @param strategyNb int
     * @param annotationType String
     * @return the found plan as a String
     * @throws LeSelectException
     */
    public String generatePlanWithAnnotations(AnalysedSQLQuery query,
    		QueryContext queryContext, ExpressionTreeFactory etf,
    		int strategyNb, String annotationType)
    throws LeSelectException {
        PlanNode thePlan = this.generateInitialPlan(query, queryContext, etf);
     	InferenceRuleFactory theRuleFactory = new InferenceRuleFactoryImpl();
        // The full strategy is cut down to its first strategyNb stages, so the debug output shows
        // the plan at that point.
        InferenceStrategy inferenceStrategy =
        	theRuleFactory.getInferenceTruncStrategy(theRuleFactory.getInferenceStrategy(), strategyNb);
        thePlan = new InferenceEngine().optimize(thePlan, inferenceStrategy);

        return inferenceStrategy.getLastStageAsString()
        + " after " + strategyNb + " stages\n"
        + AnnotationDebugHelper.printTreeWithAnnotation(thePlan, annotationType);
    }

	/**
	 * @param query
	 * @param queryContext
	 * @param etf
	 * @param lastStage
	 * @param formatter
	 * @return List<String>
	 * @throws LeSelectException
	 */
	public List<String> getAnnotatedPlans(AnalysedSQLQuery query,
			QueryContext queryContext, ExpressionTreeFactory etf,
			int lastStage, QueryPlanFormatter formatter)
			throws LeSelectException {
		PlanNode thePlan = generateInitialPlan(query, queryContext, etf);
		InferenceRuleFactory theRuleFactory = new InferenceRuleFactoryImpl();
		InferenceStrategy inferenceStrategy =
			theRuleFactory.getInferenceStrategy();
		// Stages run only up to lastStage; one formatted string per stage is returned.
		return new InferenceEngineWithAnnotation()
			.getAnnotatedPlans(thePlan, inferenceStrategy, lastStage, formatter);
	}
}
