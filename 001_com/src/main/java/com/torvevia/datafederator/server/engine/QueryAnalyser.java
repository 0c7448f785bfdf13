package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.analyser.AnalyserCookie;
import com.torvevia.datafederator.server.engine.analyser.ParsedQuery;
import com.torvevia.datafederator.server.engine.common.QueryContext;

/**
 * Query analyser
 *
 */
public interface QueryAnalyser {
	/**
	 * Parse and analyse a query.
	 * @param query the SQL query.
	 * @param context the query context this query belongs to.
	 * @return the analysed query.
	 * @throws AnalyserException thrown if cannot analyse the query
	 * @throws JavaCCException 
	 */
	public AnalysedSQLQuery analyse( String query, QueryContext context ) throws AnalyserException, JavaCCException ;
    /**
     * Only parses the query; it does not resolve it against metadata.
     */
    public ParsedQuery		parse(String sqlQuery) throws AnalyserException, JavaCCException;

    public AnalysedSQLQuery analyse ( ParsedParameterizedQuery pQuery, QueryContext pContext) throws AnalyserException, JavaCCException;

    /**
     * The cookie carries parser state, so analysis can resume without parsing again.
     */
    public AnalysedSQLQuery semanticAnalyse (String pSQLQuery, QueryContext pContext,
                                             AnalyserCookie pAnalyserCookie) throws AnalyserException, JavaCCException;

    public ResultType getResultType(String pSQLQuery, QueryContext pContext) throws AnalyserException, JavaCCException;

    /**
     * Fills in result metadata for a temporary view from a query that is already parsed.
     */
    public AnalysedSQLQuery fillTemporaryViewMetaData (ParsedQuery parsedQuery, QueryContext context,
                                                       AnalyserCookie cookie) throws AnalyserException;
}
