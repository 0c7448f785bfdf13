/*
 * Sends one update statement to a remote source and exposes its update count as a single-row
 * result with one INTEGER column. openInternal builds the wrapper query from the plan, records
 * monitoring data and calls executeUpdate once. nextInternal then returns one row holding the
 * count and false on every later call. hasMore links the two: it is set only after a successful
 * update and cleared once that row is delivered, so nextInternal before a successful open returns
 * false.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.ServerSource;
import com.torvevia.datafederator.server.monitoring.SubmitInfo;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

public class SubmitUpdate extends AbstractSubmit {
	/**
	 * Row count returned by executeUpdate in openInternal, copied into the single output holder by
	 * nextInternal.
	 */
	protected int updateCount;
	/**
	 * The only output column; it matches the single INTEGER type reported by getOutputTypes.
	 */
	protected IntHolder[] outVars = new IntHolder[] { new IntHolder() };
	protected WrapperQuery wq;
    /**
     * True only between a successful executeUpdate and the delivery of its one row.
     */
    private boolean hasMore = false;

	 SubmitUpdate(int id, ServerSource source, QueryPlan pl, int[] columns, ServerQueryContext queryContext) throws LeSelectException
	 {
	 	super(id, queryContext, source, false);
        init(pl, columns);
	 }
	
	/**
	 * The plan is set directly and must be a SubmitableNode, or the cast throws
	 * ClassCastException.
	 */
	private void init(QueryPlan pl, int[] columns) throws LeSelectException {
		setInputNodes(new Node[] { (Node)pl });
		this.plan = (SubmitableNode)pl;
   		setOutputVariables(outVars, columns);
	}

    /**
     * The update runs at open time, not on the first row read, so the count is fixed before any
     * nextInternal call. The order is: build the query, start the submitting phase and timer,
     * record the native and default query texts, execute, then stop the timer and start fetching.
     */
    protected void openInternal() throws LeSelectException {
        try {
	    	TranslationContext translationContext = new TranslationContextImpl(queryContext);
			WrapperExpressionTranslator translator = getConnector().getExpressionTranslator(translationContext);
		    WrapperQueryGenerator g = plan.generateWrapperQuery(getWrapperReference(), new WrapperQueryInfo(translator));
			g.simplify();
			StringBuffer sb = new StringBuffer();
	    	plan.toOpTreeQuery(sb);
			wq = new WrapperQueryImpl(g, sb.toString(), plan.getOutputTypes(), plan.getOutputSizes());
			WrapperQueryContext wrapperQueryContext = new WrapperQueryContextImpl(queryContext.getQueryID(), null, queryContext);
		 	getSubmitExecutionContext().startSubmitting(); 
		 	getSubmitExecutionContext().startResponseTimer();
		 	// record the source-native and default-translated queries in the monitoring info
		 	getSubmitOpContext().setNativeQuery(SubmitUtil.generateWrapperQuery(true, queryContext, getWrapperReference(), getConnector(), plan));
		 	getSubmitOpContext().setDFQuery(SubmitUtil.generateWrapperQuery(false, queryContext, getWrapperReference(), getConnector(), plan));
	        updateCount = getStatement().executeUpdate(wq, wrapperQueryContext );
	        hasMore = true;
            getSubmitExecutionContext().stopResponseTimer(); 
            getSubmitExecutionContext().startFetching();
         } catch(LeSelectException le){
	    	 getSubmitExecutionContext().setException(le);
			 if (queryContext.isCanceling()){
                 TraceLog.S(le, le.getMessage());
                 throw QueryEngineExceptionHelper.queryCanceled();
			 }
			 throw le;
         }
    }
	 
	 /**
	  * For example, with updateCount 5 the first call puts 5 in the holder and returns true; every
	  * later call returns false.
	  */
	 protected boolean nextInternal() throws LeSelectException {
         if (!hasMore) {
             return false;
         }
         // Cancellation is checked only while the row is still pending, so calls after delivery
         // return false even during cancellation.
         if (queryContext.isCanceling())
            throw QueryEngineExceptionHelper.queryCanceled();
		 outVars[0].value = updateCount;
		 hasMore = false;
		 return true;
	 }

	protected void closeInternal2() { }

	protected void cancelInternal2() { }

    /**
     * Sizes, scales and types all describe the one INTEGER count column, whatever the plan's own
     * output is.
     */
    public int[] getOutputSizes() throws LeSelectException {
        return new int[] { LSJdbcHelper.wrapperTypeColumnSize(WrapperTypes.INTEGER, -1) };
    }

    public int[] getOutputScales() throws LeSelectException {
        return new int[] { LSJdbcHelper.wrapperTypeScale(WrapperTypes.INTEGER, -1) };
    }
    
	public int[] getOutputTypes() throws LeSelectException {
		return new int[] { WrapperTypes.INTEGER };
	}

    /**
     * Same layout as Submit.toIndentedString, without the parameter list, since no parameters are
     * held here.
     */
    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, String name, boolean displayId)
    {
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        if (doIndent)
        {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--)
            {
                indentStr.append(" ");
            }
        }

        String commaStr;
        if (doIndent)
        {
            commaStr = "," + indentStr.toString();
        }
        else
        {
            commaStr = ", ";
        }

        outBuffer.append(getOptreeName(name, displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        outBuffer.append("\"" + getWrapperReference() + "\"");
        outBuffer.append(commaStr);
        plan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);

        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }

    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId)
    {
        toIndentedString(outBuffer, indentation, doIndent, "submitUpdate", displayId);
    }
    
    protected int toDotString(StringBuffer sb, int nodeCount, String name)
    {
        sb.append(nodeCount);
        sb.append(" [label=\"" + name + "\\n " + getWrapperReference().getHumanReadable() + "\"");
        sb.append(", color=black, style=filled, peripheries=2, fontname=Arial, fontcolor=white];\n");

        int afterChild = plan.toDotString(sb, nodeCount + 1);
        sb.append(nodeCount);
        sb.append(" -> ").append(nodeCount + 1).append(";\n");

        return afterChild;
    }

    public int toDotString(StringBuffer sb, int nodeCount)
    {
        return toDotString(sb, nodeCount, "SubmitUpdate");
    }
    
    protected boolean doesConsumeMemory() {
        return false;
    }

	public int getNodeType() {
     return NodeType.SUBMIT_UPDATE;
	}
	
	/**
	 * The operator context must be a SubmitInfo; openInternal records the query texts through it.
	 */
	protected SubmitInfo getSubmitOpContext() {
		return (SubmitInfo)getOperatorContext();
	}
}
