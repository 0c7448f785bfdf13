/*
 * Submits a query plan directly to a wrapper and reads the rows through an AsyncBufferedResultSet.
 * openInternal stores the native and DF query texts in the submit context, translates the plan
 * into a wrapper query, and creates the result set bound to this node's outVars. nextInternal then
 * advances that result set one row at a time. Close and cancel are passed on to the result set
 * only once it exists.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.buffer.AsyncBufferedResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.ServerSource;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;

/**
 * Asynchronous submission of a query directly to a wrapper.
 * This class handles the execution of a query on a wrapper.
 */
public class AsyncSubmit extends Submit
{
    /**
     * Null until openInternal runs; each method here that uses it checks for null first.
     */
    AsyncBufferedResultSet resultSet;

    AsyncSubmit(int id, ServerSource source, QueryPlan pl,
            QueryParameterSet queryParameters, int[] paramIndex, int[] columns,
            ServerQueryContext queryContext) throws LeSelectException
    {
        super(id, source, pl, queryParameters, paramIndex, columns, queryContext);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.Submit#openInternal()
     */
    protected void openInternal() throws LeSelectException
    {
        // The true and false flags choose which text is stored, the native query and the DF query
        // respectively, both generated from the same plan.
        getSubmitContext().setNativeQuery(SubmitUtil.generateWrapperQuery(true, queryContext, getWrapperReference(), getConnector(), plan));
        getSubmitContext().setDFQuery(SubmitUtil.generateWrapperQuery(false, queryContext, getWrapperReference(), getConnector(), plan));

        TranslationContext translationContext = new TranslationContextImpl(queryContext);
        WrapperExpressionTranslator translator = getConnector().getExpressionTranslator(translationContext);
        // The plan is translated with the connector's expression translator. Its op-tree text,
        // output types and sizes are then packaged with the generator into wrapperQuery.
        WrapperQueryGenerator g = plan.generateWrapperQuery(getWrapperReference(), new WrapperQueryInfo(translator));
        StringBuffer sb = new StringBuffer();
        plan.toOpTreeQuery(sb);
        wrapperQuery = new WrapperQueryImpl(g, sb.toString(), plan.getOutputTypes(), plan.getOutputSizes());

        // No consumer is passed; the query context still supplies the query id.
        WrapperQueryContext wrapperQueryContext = new WrapperQueryContextImpl(queryContext.getQueryID(), null/*consumer*/, queryContext);

        // Creating the result set is the last step of opening. It receives this node's output
        // holders, the query parameters with their indexes, and the statement and execution
        // context from Submit.
        resultSet = new AsyncBufferedResultSet(getSubmitExecutionContext(), getWrapperReference(), 
                getStatement(), wrapperQuery, wrapperQueryContext, outVars, queryParameters, paramIndex);
        
    }//end openInternal

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#nextInternal()
     */
    protected boolean nextInternal() throws LeSelectException
    {
        // If next is called before open, the node opens itself, and if that still leaves no result
        // set, false is returned.
        if (resultSet == null)
            open(); // this should never be used
        if (resultSet == null) return false;
        
        // Cancellation is checked before every fetch and is reported as an exception rather than
        // as false.
        if (queryContext.isCanceling()) {
            throw QueryEngineExceptionHelper.queryCanceled();
        }

        // check for rows...
        boolean hasMore = resultSet.next();
        // An exhausted result set closes this node before false is returned.
        if (hasMore == false)
        {
            close();
            return false; // not sure about this: empty result sets signal a problem 
                            // in case of bind joins
        } // end if
        return hasMore;
    }

    /**
     * Close/complete this node.
     * @see com.torvevia.datafederator.server.engine.executor.Node#closeInternal()
     */
    public void closeInternal2()
    {
        if (resultSet != null) resultSet.close();
    }

    /**
     * Handle cancel of a node.
     * @see com.torvevia.datafederator.server.engine.executor.Node#cancelInternal()
     */
    public void cancelInternal2()
    {
        if (resultSet != null) resultSet.cancel();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#toIndentedString(java.lang.StringBuffer, int, boolean, boolean)
     */
    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId)
    {
        toIndentedString(outBuffer, indentation, doIndent, "async_submit", displayId);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.Node#toDotString(java.lang.StringBuffer, int)
     */
    public int toDotString(StringBuffer sb, int nodeCount)
    {
        return toDotString(sb, nodeCount, "AsyncSubmit");
    }

    public int getNodeType()
    {
        return NodeType.ASYNC_SUBMIT;
    }

    /**
     * Empty: this node does no queueing work.
     */
    protected void queueInternal() throws LeSelectException
    {
    }

}
