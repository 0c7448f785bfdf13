package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.RSObserver;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.engine.executor.QueryExecutorImpl;
import com.torvevia.datafederator.server.engine.executor.QueryExecutorRepository;
import com.torvevia.datafederator.server.engine.request.Request;
import com.torvevia.datafederator.server.engine.request.RequestHandler;
import com.torvevia.datafederator.server.engine.request.RequestType;
import com.torvevia.datafederator.server.engine.request.parser.ParseException;
import com.torvevia.datafederator.server.engine.request.parser.RequestParser;
import com.torvevia.datafederator.server.engine.request.parser.TokenMgrError;
import com.torvevia.datafederator.server.legacycore.BasicResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.sap.tracelog.TraceLog;

import java.sql.Types;
import java.util.List;

/**
 * This class manages the query constructs : all single queries executed through a statement must pass through here, and then it dispatches the query to one executor.
 */
public class QueryEngine {

    // Singleton
    private static QueryEngine theInstance;

    private QueryExecutor queryExecutor;  // query executor

    private int queryIDOrdinal = 0;
    private static final String GARBAGE = "***";

    /**
     * Access to singleton.
     * @return singleton instance
     */
    static public QueryEngine getInstance() {
        // Fails rather than creating lazily, so createInstance must have run first; after shutdown
        // this throws again until a new instance is created.
        if (theInstance == null) {
            throw new LeSelectFatalError("QueryEngine not instantiated");
        }
        return theInstance;
    }

    /**
     * Builds the QueryEngine singleton instance.
     * @throws LeSelectFatalError if already built
     * @throws LeSelectException
     * @return singleton instance
     */
    synchronized static public QueryEngine createInstance() throws LeSelectException {
        // A second creation is a fatal error, not a no-op, so startup code must call this exactly
        // once per engine lifetime.
        if (theInstance != null) {
            throw new LeSelectFatalError("QueryEngine singleton already instantiated");
        }

        // The instance is published before the caller gets it back; if the constructor throws,
        // theInstance stays null and creation can be retried.
        theInstance = new QueryEngine();
        return theInstance;
    }

    /**
     * Private Ctor, singleton class.
     * @throws LeSelectException
     */
    private QueryEngine() throws LeSelectException {
        queryExecutor = new QueryExecutorImpl();
    }

    /**
     * Shuts down the query engine, cancelling the running requests.
     */
    public void shutdown() {
        TraceLog.S("Shutting down");
        // The repository may not have been built when shutdown runs, so a null here only skips
        // cancellation.
        QueryExecutorRepository qer = QueryExecutorRepository.getInstance(); // may be null
        if (qer != null) {

            List<RequestHandler> runningQueries = qer.getExecutingRequests();

            // Each request is cancelled on its own; one failing cancel is logged and the rest are
            // still cancelled.
            for (RequestHandler request : runningQueries) {
                try {
                    request.cancel();
                } catch (LeSelectException e) {
                    TraceLog.Error(e, e); // display error and continue
                }
            }
        }
        // Cleared last so getInstance keeps working while the running requests are being
        // cancelled.
        theInstance = null;
    }

    /**
     * @param startTime
     * @return [identifier, counter] string key for the query
     */
    synchronized private String[] generateQueryID(long startTime) {
        // Synchronized so two contexts never share an ordinal. The counter lives in this instance,
        // so it restarts at 1 after shutdown and re-creation.
        queryIDOrdinal++;
        String[] stringIds = new String[2];
        // The start time is combined with the ordinal so ids stay distinct across restarts, e.g.
        // 1700000000000/42, with "42" as the counter string.
        stringIds[0] = startTime + "/" + queryIDOrdinal;
        stringIds[1] = queryIDOrdinal + "";
        return stringIds;
    }

    /**
     * Result set describing the result plan is guaranted to be available
     * @throws LeSelectException
     */
    public LSResultSet generateGarbagePlanResultSet(ServerQueryContext qc, String columnName) throws LeSelectException {
        // A one-row, one-column result holding GARBAGE, used in place of a real plan so a plan
        // result set is always available.
        String value = GARBAGE;
        LSResultSet resultSet = new BasicResultSet(qc, new String[] {columnName}, new int[] {Types.VARCHAR},
            new String[][] {{ value }});

        return resultSet;
    }

    /**
     * @return query executor instance
     */
    public QueryExecutor getQueryExecutor() {
        return queryExecutor;
    }

    /**
     * Create a query context before Query parsing.
     * @param sql query sql
     * @param connectionContext attributes from LS Connection
     * @param observer callback to stop a running query
     * @return context
     * @throws LeSelectException when error occur during instantiation of the ConnectionContext
     */
    public ServerQueryContext generateQueryContext(String sql, ConnectionContext connectionContext, RSObserver observer)
        throws LeSelectException {
        // The same timestamp goes into both the id and the context, so the id prefix matches the
        // recorded start time.
        long currentTimestamp = System.currentTimeMillis();
        String[] qId = generateQueryID(currentTimestamp);
        ServerQueryContext queryContext = new ServerQueryContextImpl(qId[0], qId[1], sql,
            connectionContext, observer, currentTimestamp);

        return queryContext;
    }

    /**
     * Create a query context from requestHandler.
     * @param requestHandler
     * @param plainSQL
     * @param classCategorization
     * @param connectionContext
     * @param observer
     * @return an initiated query context with parameter
     * @throws LeSelectException
     */
    public ServerQueryContext generateQueryContext(RequestHandler requestHandler, String plainSQL, String classCategorization,
        ConnectionContext connectionContext, RSObserver observer)
        throws LeSelectException {
        // Same id scheme as the SQL overload; the plainSQL argument is not passed to the context
        // here.
        long currentTimestamp = System.currentTimeMillis();
        String[] qId = generateQueryID(currentTimestamp);
        ServerQueryContext queryContext = new ServerQueryContextImpl(requestHandler, qId[0], qId[1], classCategorization,
            connectionContext, observer, currentTimestamp);

        return queryContext;
    }

    /**
     * Plan display depends on the connection having the SHOW_PLAN feature unlocked.
     */
    public boolean canShowPlan(ConnectionContext connectionContext) {
        return connectionContext.isUnlocked("SHOW_PLAN");
    }

    /**
     * Parse the requestString in order to dispatch it to a correct code.
     * @param connection
     * @param requestStr
     * @param observer
     * @see com.torvevia.datafederator.server.engine.request.RequestType
     * @return the code of the request to execute
     * @throws LeSelectException
     */
    public RequestHandler getRequestHandler(LSConnection connection, String requestStr, RSObserver observer)
        throws LeSelectException {
        Request request = null;
        try {
            request = new RequestParser(requestStr).parse();
        } catch (ParseException e) {
            // Builds the syntax error message from the token that follows the last consumed one,
            // i.e. the first token the parser could not accept.
            Object[] arguments = JavaCCException.constructExpectedMessage(
                                     e.currentToken.next.kind,
                                     e.currentToken.next.beginLine,
                                     e.currentToken.next.beginColumn,
                                     e.currentToken.next.image,
                                     e.expectedTokenSequences,
                                     e.tokenImage);
            throw new JavaCCException(arguments);
        } catch (TokenMgrError e) {
            // Lexer errors are Errors, not exceptions; they are wrapped here so callers only ever
            // see LeSelectException.
            LeSelectException lse = new LeSelectException(e.getMessage());
            lse.initCause(e);
            throw lse;
        }
        RequestType type = RequestType.getRequestType(request.getName());
        // The request parsed but its name maps to no known request type.
        if (type == null) {
            throw QueryEngineExceptionHelper.unknownRequest(requestStr);
        }
        try {
            // Any failure while obtaining or wiring the handler is rethrown as LeSelectException,
            // keeping the cause.
            RequestHandler handler = type.getHandler();
            handler.setConnection(connection);
            handler.setRequest(request);
            handler.setRSObserver(observer);
            return handler;
        } catch (Exception e) {
            LeSelectException lse = new LeSelectException(e.getLocalizedMessage());
            lse.initCause(e);
            throw lse;
        }
    }
}
