package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.analyser.ParsedProcedure;

import java.util.List;

/**
 * Query analyser commands.
 *
 *
 */
public interface QueryAnalyserCommand {

	/**
	 * Parse a SQL query to get all tables it is bound to.
	 * The permissions applying is the permission of the current user
	 * as given by the connection context.
	 * @param sql the SQL query to parse
	 * @param context the connection context
	 * @param queryContext the current query context
	 * @return a result set with the table names in it. The result set
	 * will consist of the catalog name, the schema name and the table name.
	 * @throws JavaCCException
	 * @throws AnalyserException
	 */
	public LSResultSet parseForTables( String sql, ConnectionContext context, ServerQueryContext queryContext ) throws AnalyserException, JavaCCException;

    /**
	 * Parse a SQL query to get all tables it is bound to.
	 * The permissions applying is the permission of the current user
	 * as given by the connection context.
	 * @param sql the SQL query to parse
	 * @param context the query context
	 * @return a list of tables names present  in the query
	 * @throws JavaCCException
	 * @throws AnalyserException
	 */
	public List<QualifiedName> parseForTables( String sql, ServerQueryContext context ) throws AnalyserException, JavaCCException;

    /**
     * Get metadata on SQL query without running it.
     * @param sql The SQL query
     * @param context The Query Context
     * @return Result Set with metadata
     * @throws AnalyserException
     * @throws JavaCCException
     */
    public LSResultSet parseForMetadata( String sql, ServerQueryContext context ) throws AnalyserException, JavaCCException;

    /**
	 * Analyse and resolve a parsed procedure.
	 * The permissions applying is the permission of the current user
	 * as given by the connection context.
	 *
	 * @param parsedProcedure
	 * @param context the server query context
	 * @return the analysed procedure
	 * @throws AnalyserException
	 */
	public Procedure analyseProcedure( ParsedProcedure parsedProcedure, ServerQueryContext context ) throws AnalyserException;

	/**
	 * Parse and analyse a procedure.
	 * The permissions applying is the permission of the current user
	 * as given by the connection context.
	 * @param query the procedure call
	 * @param context the server query context
	 * @return the anlysed procedure
	 * @throws AnalyserException
	 */
	public Procedure parseAndAnalyseProcedure(String query, ServerQueryContext context) throws AnalyserException, JavaCCException;

	/**
	 * Parse a parameterized procedure
	 * @param query the procedure call
	 * @return the parsed, parameterized procedure
	 */
	public ParsedParameterizedQuery parseParameterizedProcedure( String query ) throws AnalyserException, JavaCCException;

}
