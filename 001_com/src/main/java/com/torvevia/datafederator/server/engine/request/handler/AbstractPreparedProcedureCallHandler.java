/*
 * Runs a stored-procedure call whose text a subclass supplies through getPocedureCallSyntax,
 * either directly or after a prepare step with parameters. Preparing analyses the call once to
 * cache its result type, parses it into a parameterized form and hands back a parameter set sized
 * to its placeholders. The caller fills that set, and execute copies each value into the parsed
 * call before analysing and running it. Without a prior prepare, execute parses and runs the call
 * text as is. Both execution paths turn the analysed procedure into a plan and ask the engine's
 * executor for a result set.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.ParsedParameterizedQuery;
import com.torvevia.datafederator.server.engine.Procedure;
import com.torvevia.datafederator.server.engine.QueryAnalyserCommand;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.QueryParameterSetImpl;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.analyser.ParsedProcedure;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserCommandImpl;
import com.torvevia.datafederator.server.engine.executor.QueryPlanFactoryImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

public abstract class AbstractPreparedProcedureCallHandler extends AbstractHandler {

   /**
    * Stays null until prepareInternal runs, so getResultType returns null for a handler that was
    * never prepared.
    */
   ResultType                 resultTypeCache = null;
   /**
    * Non-null only after prepare; executeInternal uses it to choose the parameterized path.
    */
   ParsedParameterizedQuery   parsedProcedureQuery;
   QueryParameterSet          parameters;

   @Override
   protected void cancelInternal() throws LeSelectException {
      // No-op.
   }

   @Override
   protected void closeInternal() throws LeSelectException {
      // No-op.
   }

   /**
    * Uses the provided query to raise failures, if any
    */
   protected Procedure parseAndAnalyseProcedure(String sqlQuery) throws LeSelectException {
      QueryAnalyserCommand analyserCommand = new QueryAnalyserCommandImpl();

      // Relies on the query context that AbstractHandler creates before calling the internal
      // hooks.
      return analyserCommand.parseAndAnalyseProcedure(sqlQuery, getQueryContext());
   }

   /**
    * Uses the provided query to raise failures, if any
    */
   protected LSResultSet executeProcedureCall(String callProcedure) throws LeSelectException {
      if (TraceLog.S.wouldTrace()) {
         TraceLog.S("Executing procedure query: " + callProcedure); //$NON-NLS-1$
      }
      LSResultSet rs = null;
      ServerQueryContext queryContext = getQueryContext();
      ConnectionContext connectionContext = queryContext.getConnectionContext();

      Procedure proc = parseAndAnalyseProcedure(callProcedure);

      // ************************************************************************
      // and executing
      //
      QueryPlan plan = new QueryPlanFactoryImpl( queryContext).getExecutableProcedure(proc.getSignature(), proc.getArguments());

      // If the executor fails to prepare the result set, the analysed procedure is closed before
      // the exception is rethrown.
      try {
         rs = getQueryEngine().getQueryExecutor().prepareRS(proc, plan, queryContext, connectionContext);
         return rs;
      } catch (LeSelectException e) {
         if (proc != null) {
            proc.close();
         }
         throw e;
      }
   }

   protected abstract String getPocedureCallSyntax();

   @Override
   protected QueryParameterSet prepareInternal() throws LeSelectException {
      String query=getPocedureCallSyntax();
      Procedure proc = parseAndAnalyseProcedure(query);
      // The call is analysed here only to capture its result type; execute reuses the
      // parameterized parse that follows.
      resultTypeCache = proc.getResultType();
      parsedProcedureQuery = parseParameterizedProcedure(query);
      // The returned set is this same object, so values the caller sets on it are read back in
      // executeInternal.
      parameters= new QueryParameterSetImpl(parsedProcedureQuery.getNumberOfParameters());
      return parameters;
   }

   @Override
   protected LSResultSet executeInternal() throws LeSelectException {
      if (parsedProcedureQuery==null)
      {
         return executeProcedureCall(getPocedureCallSyntax());
      }
      // Copies values by position, e.g. with two placeholders, indexes 0 and 1 each take the
      // caller's string value and type.
      for (int i=0 ; i < parameters.getNumberOfParameters(); i++)
      {
         parsedProcedureQuery.setParameter(i, parameters.getStringValue(i), parameters.getType(i));
      }
     return executeProcedureCall(parsedProcedureQuery, getPocedureCallSyntax());
   }

   public ParsedParameterizedQuery parseParameterizedProcedure(String sqlQuery) throws LeSelectException {
      QueryAnalyserCommand analyserCommand = new QueryAnalyserCommandImpl();

      return analyserCommand.parseParameterizedProcedure(sqlQuery);
   }

   /**
    * Uses the provided query for error feedback
    */
   protected LSResultSet executeProcedureCall(ParsedParameterizedQuery parsedProcedure, String sql) throws LeSelectException {
      if (TraceLog.S.wouldTrace()) {
         // The sql text is used only for this trace message; execution works from the parsed form.
         TraceLog.S("Executing parameterized procedure query: " + sql); //$NON-NLS-1$
      }
      LSResultSet rs = null;
      ServerQueryContext queryContext = getQueryContext();
      QueryAnalyserCommand analyserCommand = new QueryAnalyserCommandImpl();
      // Analysis happens on every execution, after executeInternal has copied the parameter values
      // in, so each run is analysed with the current values.
      Procedure proc = analyserCommand.analyseProcedure((ParsedProcedure) parsedProcedure, queryContext);
      ConnectionContext connectionContext = queryContext.getConnectionContext();
      QueryPlan plan = new QueryPlanFactoryImpl( queryContext).getExecutableProcedure(proc.getSignature(), proc.getArguments());

      try {
         rs = getQueryEngine().getQueryExecutor().prepareRS(proc, plan, queryContext, connectionContext);
         return rs;
      } catch (LeSelectException e) {
         if (proc!=null)
         {
            proc.close();
         }
         throw e;
      }
   }

   public ResultType getResultType() {
      return resultTypeCache;
   }
}
