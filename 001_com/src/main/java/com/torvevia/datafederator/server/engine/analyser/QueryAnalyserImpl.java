package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.engine.JavaCCException;
import com.torvevia.datafederator.server.engine.ParsedParameterizedQuery;
import com.torvevia.datafederator.server.engine.QueryAnalyser;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.parsers.dml.ParseException;
import com.torvevia.datafederator.server.engine.parsers.dml.SQLParser;
import com.torvevia.datafederator.server.engine.parsers.dml.TokenMgrError;
import com.torvevia.datafederator.server.engine.semantic.QuerySimplifier;
import com.torvevia.datafederator.server.engine.semantic.SQLSemantic;
import com.sap.tracelog.AdminLog;
import com.sap.tracelog.TraceLog;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

public class QueryAnalyserImpl
implements QueryAnalyser
{
	private QuerySimplifier simplifier = new QuerySimplifier();

	/**
	 * Queries whose view metadata is being filled right now, used to detect a view that refers
	 * back to itself. It is created lazily and shared by every call on this instance, so nested
	 * calls see their callers' entries.
	 */
	private ArrayList<ParsedQuery> ancestry;

	/**
	 *  The method 'analyse' analyses a string which contains a SQL query and
	 *  returns an internal AnalysedSQLQuery representation
	 *
	 * @param  query   The query as a string
	 * @param  queryContext Query running context
	 * @exception AnalyserException
	 */
	@Override
	public AnalysedSQLQuery analyse(String query, QueryContext queryContext)
		throws AnalyserException, JavaCCException
	{
		if (TraceLog.S.wouldTrace())
		{
			TraceLog.S("Analysing query: " + query);
		}

		// Parse errors leave this method as JavaCCException before any semantic work starts;
		// nothing has been built yet, so there is nothing to close.
		ParsedQuery parsedQuery = parse(query);
		AnalysedSQLQuery analysedQuery = analyse(parsedQuery, queryContext);

		if (TraceLog.S.wouldTrace())
		{
			TraceLog.S("Query is analysed " + query);
		}
		
		return analysedQuery;
	}
	
	@Override
	public AnalysedSQLQuery analyse(ParsedParameterizedQuery query, QueryContext queryContext) throws AnalyserException, JavaCCException
	{
		AnalysedSQLQueryImpl analysedQuery = null;
		
        // The cast assumes every ParsedParameterizedQuery passed in is a ParsedQuery; any other
        // implementation fails here with ClassCastException.
        ParsedQuery parseQuery = (ParsedQuery)query;
        
        // One cookie is shared by the semantic pass and the simplifier, so data recorded while
        // analysing is still visible when simplifying.
        AnalyserCookie cookie = new AnalyserCookie();

		try
		{
			// analyse semantic
			SQLSemantic sem = new SQLSemantic(queryContext, cookie);
			sem.setMaster(this);
			analysedQuery = sem.start(parseQuery);
		}
		catch (AnalyserException e)
		{
			AdminLog.Error(e, e.getMessage() + ". Please correct the query or contact the support.");

			// On a semantic failure only the parsed query is released, because no analysed query
			// exists yet.
			parseQuery.close();
			throw e;
		}

		// Simplify the query, remove all unused parts of the query
		try
		{
			// Simplify runs only after a successful semantic pass; the result replaces the
			// analysed query, and the later helper calls work on the simplified operations tree.
			analysedQuery = (AnalysedSQLQueryImpl) simplifier.simplify(analysedQuery, queryContext, cookie);

			AnalysedQueryHelper.setFromEntities(analysedQuery.getOperationsTree());
			AnalysedQueryHelper.setQueryNodeMetaData (analysedQuery.getOperationsTree());
		}
		catch (AnalyserException e)
		{
			AdminLog.Error(e, e.getMessage() + ". Please correct the query or contact the support.");
			// If the simplifier throws, the assignment above never happens, so the query closed
			// here is still the one from the semantic pass.
			analysedQuery.close();
			throw e;
		}
		// The query context is attached last, outside the try, so a failure here does not close
		// the analysed query.
		AnalysedQueryHelper.setQueryContext(analysedQuery.getOperationsTree(), queryContext);

		return analysedQuery;
	}
	
	/**
	 *  The method 'parse' parses a string which contains a SQL query and
	 *  returns an internal ParseQuery representation
	 *
	 * @param  query   The query as a string
	 * @exception AnalyserException
	 */
	@Override
	public ParsedQuery parse(String query) throws AnalyserException, JavaCCException
	{
		Reader rd = new StringReader(query);
		SQLParser parser = new SQLParser(rd, "");
		ParsedQuery pq = null;

		try
		{
			pq = parser.start();
		}
		catch (ParseException e)
		{
			// Builds the syntax error message from the first token the parser could not accept
			// (currentToken.next), giving its line, column and text together with the token
			// sequences it expected.
			Object[] ret = JavaCCException.constructExpectedMessage(e.currentToken.next.kind,
					e.currentToken.next.beginLine, e.currentToken.next.beginColumn,
					e.currentToken.next.image, e.expectedTokenSequences, e.tokenImage);
			JavaCCException exception = new JavaCCException(ret);
			AdminLog.Error(exception, "A syntax error has been detected in the query. Please correct the query according to the SQL standard or contact the support.");
			throw exception;
		}
		catch (TokenMgrError e)
		{
			throw new AnalyserParseException(e.getMessage());
		}
		return pq;
	}

    /*
     * Parameterized query management
     */

    /**
     * This method calls only the Semantic parse of a query without calling the Simplifier parse
     * @param query
     * @param queryContext Query running context
     * @param cookie      A cookie to keep data on the analyse process
     * @return AnalysedSQLQuery The analyzed representation of the query
     * @throws AnalyserException
     * @throws JavaCCException
     */
    @Override
	public AnalysedSQLQuery semanticAnalyse(String query, QueryContext queryContext, AnalyserCookie cookie)
    throws AnalyserException, JavaCCException
    {
    	// Same parse step as parse(String), repeated here so the analysis can use the caller's
    	// cookie; the result is not simplified.
    	Reader rd = new StringReader(query);
        SQLParser parser = new SQLParser(rd, "");
        ParsedQuery pq = null;

        AnalysedSQLQueryImpl analysedQuery = null;

        try
        {
            pq = parser.start();
        }
        catch (ParseException e)
        {
            Object[] ret = JavaCCException.constructExpectedMessage(
                    e.currentToken.next.kind, e.currentToken.next.beginLine,
                    e.currentToken.next.beginColumn, e.currentToken.next.image,
                    e.expectedTokenSequences, e.tokenImage);
            JavaCCException exception = new JavaCCException(ret);
            AdminLog
                    .Error(
                            exception,
                            "A syntax error has been detected in the query. Please correct the query according to the SQL standard or contact the support.");

            throw exception;
        }
        catch (TokenMgrError e)
        {
            throw new AnalyserParseException(e.getMessage());
        }

        try
        {
            // analyse semantic
            SQLSemantic sem = new SQLSemantic(queryContext, cookie);
            sem.setMaster(this);
            analysedQuery = sem.start(pq);
        }
        catch (AnalyserException e)
        {
            
            pq.close();

            throw e;
        }
        return analysedQuery;
    }

	/**
	 * Build an analysed query directly from an already parsed query
	 *
	 *
	 * @param parsedQuery
	 * @param queryContext Query running context
	 * @param cookie      A cookie to keep data on the analyse process
	 * @return AnalysedSQLQuery The analyzed representation of the query
	 * @throws AnalyserException
	 */
	@Override
	public AnalysedSQLQueryImpl fillTemporaryViewMetaData(ParsedQuery parsedQuery, QueryContext queryContext, AnalyserCookie cookie)
		throws AnalyserException
	{
		if (ancestry == null) {
			ancestry = new ArrayList<ParsedQuery>();
		}
		
		// If this parsed query is already on the stack, a view depends on itself through the views
		// it uses; recursing further would never end.
		if (ancestry.contains (parsedQuery))
		{ // exit in case of circularity detected
			throw new AnalyserSemanticException("VIEWS_CIRCULARITY_DETECTED", new Object[0]);
		}
		ancestry.add (parsedQuery);
		AnalysedSQLQueryImpl analysedQuery = null;

		try
		{
			// analyse semantic
			SQLSemantic sem = new SQLSemantic(queryContext, cookie);
			sem.setMaster(this);
			analysedQuery = sem.start(parsedQuery);
		}
		catch (AnalyserException e)
		{
			// Every exit removes the entry again, so a failed or finished view never triggers a
			// false circularity error later.
			ancestry.remove (parsedQuery);
			parsedQuery.close();
			throw e;
		}

		try {
			analysedQuery =
				(AnalysedSQLQueryImpl) simplifier.simplify(analysedQuery, queryContext, cookie);
		}
		catch (AnalyserException e)
		{
			ancestry.remove (parsedQuery);
			if (analysedQuery != null)
			{
				analysedQuery.close();
			}
			throw e;
		}

		ancestry.remove (parsedQuery);
		return analysedQuery;
	}

	/**
	 * Gets the result type of an analyzed DML query
	 *
	 *
	 * @param sql
	 * @param queryContext Query running context
	 * @return ResultType The ResultType representation of the analyzed query
	 * @throws AnalyserException
	 * @throws JavaCCException
	 */
	@Override
	public ResultType getResultType(String sql, QueryContext queryContext)
		throws AnalyserException, JavaCCException
	{
		// Only the semantic pass runs here, so the result type reflects the query before
		// simplification.
		AnalysedSQLQuery analysedQuery = semanticAnalyse(sql, queryContext, new AnalyserCookie());

		// The query is closed before its result type is read, so the type must still be readable
		// after close.
		analysedQuery.close();
		
		return analysedQuery.getResultType();
	}	
	
}
