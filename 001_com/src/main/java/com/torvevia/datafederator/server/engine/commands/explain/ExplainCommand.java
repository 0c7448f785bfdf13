package com.torvevia.datafederator.server.engine.commands.explain;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.Query;
import com.torvevia.datafederator.server.engine.QueryAnalyser;
import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryOptimizer;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.analyser.AnalysedSQLQueryImpl;
import com.torvevia.datafederator.server.engine.analyser.ParsedQuery;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserImpl;
import com.torvevia.datafederator.server.engine.commands.AbstractCommand;
import com.torvevia.datafederator.server.engine.commands.MutableResultSet;
import com.torvevia.datafederator.server.engine.executor.factory.ExpressionTreeFactoryImpl;
import com.torvevia.datafederator.server.engine.optimizer.QueryOptimizerImpl;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceRuleFactoryImpl;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Issues the description of the given query execution.
 * The first sentence returned gives the stage of the optimization process.
 */
public class ExplainCommand extends AbstractCommand
{
	

	
	
	/*********************************************************************
	 * CONSTANTS
	 *********************************************************************/
	
	/**
	 * Newline string separator
	 */
	private static final String NEWLINE = "\n";
	/**
	 * Loaded by name through reflection in getIndentedSQL, so the command still runs when this
	 * class is not on the classpath.
	 */
	private static final String SQL_INDENTATION_CLASS="org.hibernate.pretty.Formatter";

	/**
	 * Two-digit zero-padded stage numbers, e.g. stage 7 prints as "07", which keeps the stage list
	 * aligned up to 99 stages.
	 */
	private static DecimalFormat formatter = new DecimalFormat("00");
	
	/*********************************************************************
	 * ATTRIBUTES
	 *********************************************************************/
	/**
	 * Arguments for explain commands
	 */
	protected ExplainCommandArgument args;
	private MutableResultSet result;
	

	/*********************************************************************
	 * METHODS
	 *********************************************************************/
	
	public LSResultSet execute(Object arguments) throws Exception
	{
		// Arguments are validated before the privilege check, so malformed input fails even for
		// users without SHOW_PLAN.
		validateArguments((List)arguments);
		this.result = new MutableResultSet(queryContext, "PLAN");
		
		// Without the SHOW_PLAN privilege the result holds only this message and no query is
		// analysed.
		if (!connectionContext.isUnlocked("SHOW_PLAN")) {
			this.result.append("Insufficient privilege");
			return this.result;
		}
    
	  	args = new ExplainCommandArgument(commandArguments);
	  	try {
			if (args.isHelp()) {
				/// print the usage and exit
				result.append(getUsage());
				return result;
			}
	  	
			// compute the optimization strategy
			InferenceStrategy strategy = new InferenceRuleFactoryImpl().getInferenceStrategy();
			// The rule list runs from stage 0 to getStagesCount() - 1 and marks the requested
			// stage; with no stage given, the default Integer.MAX_VALUE matches none.
			if (args.displayRules()) {
				// display the complete list of optimization stages
				String stages = getStageList(strategy,0, strategy.getStagesCount() - 1, args.getLastStageNumber());
				result.append(stages);
			}
			
			// display SQL as indented text
			if (args.displaySQL()) {
				result.append(getIndentedSQL(args.getSQL()));
			}
			
			// process the explain command
			if (args.getSQL() == null) {
				// display SQL query menu
				result.append("SQL query expected.");
				result.append(getUsage());
				return result;
			}
			
			/// execute the SQL query up to the requested stage
			if (args.getLastStageNumber() >= strategy.getStagesCount()) {
				// print the optimizer tree with no annotation
				if (! args.isRegressionTest()) {
					if (args.hasArguments()) {
						result.append("STAGE[" + args.getLastStageNumber() + "] not found, print OpTree");
					}
					else {
						result.append("No optimization stage specified, print OpTree");
					}
				}
				String optree = getExecutionPlan(args.getSQL());
				// With "-o" the raw indented plan text is returned as is, without conversion into
				// a branch-drawn tree.
				if (! args.hasOption("-o"))
				{
					OpTreeFormatter formatter = new OpTreeFormatter();
					formatter.setBasicIndentation(args.use7BitIndentation());
					// Applied after the "-7bit" setting so that regression mode always overrides
					// it.
					if (args.isRegressionTest()) {
						// regression tests requires basic ASCII characters
						formatter.setBasicIndentation(true);
					}
					optree = formatter.getAsciiTree(optree);
				}
				result.append(optree);
			}
			else {
				/// get the associated optimization plan
				QueryPlanFormatter formatter = new QueryPlanFormatter();
				formatter.setAnnotationName(args.getAnnotationName());
				formatter.setPrintOutputVariable(args.displayVDG());
				formatter.setPrintReverseVDGLink(args.displayVDG());
				formatter.setBasicIndentation(args.use7BitIndentation());
				formatter.setPrintRootOnly(args.toDisplayRootOnly());
				formatter.setTreeDisplayLevel(args.getTreeLevel());
				formatter.setPrintLocalization(args.displayLocalization());
				formatter.setPrintCardinalityOnly(args.toDisplayCardinalityOnly());
				if (args.isRegressionTest()) {
					// regression tests requires basic ASCII characters
					formatter.setBasicIndentation(true);
				}
				// Runs the optimizer only up to the requested stage; the label is computed
				// afterwards from a fresh strategy with the same stage index.
				String plan = getOptimizationPlan(args.getSQL(), formatter);
				String stageLabel = new InferenceRuleFactoryImpl().getInferenceStrategy().getStageAsString(args.getLastStageNumber());
				if (! args.isRegressionTest()) {
					result.append("STAGE[" + args.getLastStageNumber() + "]: " + stageLabel);
				}
				result.append(plan);
			}
	  	}
	  	catch (Exception e) {
			// Errors are always logged; outside regression mode they are rethrown, and in
			// regression mode the partial PLAN output is replaced by an ERROR result holding only
			// the message, so expected failures can be compared as text.
			TraceLog.Error(e, "");
	  		if (! args.isRegressionTest()) {
	  			throw e;
	  		}
	  		result = new MutableResultSet(queryContext, "ERROR");
	  		result.append(e.getMessage());
	  	}
		
	  	return result;
	}


	
	
	/**
	 * Returns the annotated optimization plan of the given query at the requested stage
	 */
	private String getOptimizationPlan(String sql, QueryPlanFormatter formatter) throws LeSelectException
	{
		// analyse the query
	    Query analysedQuery = null;
	    try {
			queryContext.startAnalyzing();
			QueryAnalyser analyser = new QueryAnalyserImpl();
			// parse the query to obtain information on the parameters
			ParsedQuery parsedQuery = analyser.parse(sql);
			// Queries with parameters are refused, because no values are available to bind when
			// explaining.
			if (parsedQuery.getNumberOfParameters() > 0) {
				throw QueryEngineExceptionHelper.queryContainsParameter();
			}
			// continue to parse the query into an AnalysedSQLQuery object
			analysedQuery = (AnalysedSQLQueryImpl)analyser.analyse(sql, queryContext);
			queryContext.startOptimizing();
			// obtains the list of annotated plans and retrieves the demanded plan
			QueryOptimizerImpl optimizer = new QueryOptimizerImpl();
			ExpressionTreeFactory expressionTreefactory = new ExpressionTreeFactoryImpl(queryContext);
			List plans = optimizer.getAnnotatedPlans((AnalysedSQLQuery)analysedQuery, queryContext,
				 										expressionTreefactory, args.getLastStageNumber(), formatter);
			// Only the first annotated plan is returned; any others produced by the optimizer are
			// dropped.
			return (String)plans.get(0);
	    }
	    finally {
	        // The analysed query is closed on both success and failure; it stays null if parsing
	        // or analysis threw.
	        if (analysedQuery != null) {
	            analysedQuery.close();
	        }        
	    }
	}
	
	
	
	/**
	 * Returns the indented execution plan of the given query
	 */
	private String getExecutionPlan(String sql) throws LeSelectException
	{
	    Query analysedQuery = null;
	    StringBuffer sb = new StringBuffer();
	    try {
		// parse the query
		queryContext.startAnalyzing();
		QueryAnalyser analyser = new QueryAnalyserImpl();
		analysedQuery = analyser.analyse(sql, queryContext);
		// generate and print the query execution plan
		queryContext.startOptimizing();
	    QueryOptimizer optimizer = new QueryOptimizerImpl();
	    ExpressionTreeFactory expressionTreeFactory = new ExpressionTreeFactoryImpl(queryContext);
		// Unlike getOptimizationPlan, this produces the final best plan using the executor's plan
		// factory, so no stage index is applied.
		QueryPlan plan = optimizer.generateBestPlan((AnalysedSQLQuery)analysedQuery, queryContext, expressionTreeFactory, executor.getPlanFactory(queryContext));		
	    sb.append(plan.toIndentedString(args.displayOpTreeOpID()));
	    return sb.toString();
	    }
	    finally {
	        if (analysedQuery != null) {
	            analysedQuery.close();
	        }        
	    }
	}  
  
	



	

	/**
	 * Returns the list of stages as a String, marking the current stage
	 */
	private String getStageList(InferenceStrategy strategy, int firstStage, int lastStage, int currentStage)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = firstStage; i <= lastStage; i++) {
			sb.append("STAGE[");
			// The marker line goes directly below the stage equal to currentStage, and at most one
			// stage matches.
			sb.append(formatter.format(i));
			sb.append("] ");
			sb.append(strategy.getStageAsString(i));
			sb.append(System.getProperty("line.separator"));
			if (currentStage == i) {
				sb.append("          \3 YOU ARE HERE"); 
				sb.append(System.getProperty("line.separator"));
			}
		}
		return sb.toString();
	}


	/**
	 * Indentates the SQL query as a string
	 */
	private String getIndentedSQL(String sql)
	{
		String result = null;
		try {
			// Expects a constructor taking the SQL string and a no-argument format() returning
			// String; any failure, including a missing class, becomes an error message in the
			// output instead of an exception.
			Class<?> klass = Class.forName(SQL_INDENTATION_CLASS);
			Constructor<?> ctor = klass.getConstructor(String.class);
			Method method = klass.getMethod("format");
			Object sqlIndentator = ctor.newInstance(sql);
			result = (String) method.invoke(sqlIndentator);
		}
		catch(Exception e) {
			result = "Failed loading SQL indentation class: " + e.getMessage();
		}
		return result;
	}
}
