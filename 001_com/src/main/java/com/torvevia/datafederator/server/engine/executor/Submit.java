/*
 * Runs one query against a remote source through a connector and streams its rows into typed
 * per-column value holders. Construction builds one holder per output column of the plan. When
 * nextInternal finds no result set, it calls prepare to build the wrapper query and its context,
 * then execute to send them through the statement and keep the connector result set. Each call
 * then advances that set and copies the current row into the holders. prepare must run before
 * execute, since execute sends wrapperQuery and wrapperQueryContext. Query texts, timers and
 * failures are recorded in the submit and execution contexts inherited from AbstractSubmit.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.engine.executor.connector.RemoteResultSet;
import com.torvevia.datafederator.server.engine.executor.holders.BinaryHolder;
import com.torvevia.datafederator.server.engine.executor.holders.BlobHolder;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DateHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.NullHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimeHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.engine.executor.parallel.Log;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.metadata.ServerSource;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.sql.SQLWarning;

public class Submit extends AbstractSubmit {
	/**
	 * Null until execute or setResultSet assigns it; nextInternal treats null as not yet executed
	 * and runs prepare and execute first.
	 */
	protected ConnectorResultSet rs = null  ;
	/**
	 * One holder per output column, in the order of plan.getOutputTypes; the same holders are
	 * overwritten for every row.
	 */
	protected ValueHolder[] outVars;
	/**
	 * Parameter numbers for this submit; in this class they are only printed, as p<n>, by
	 * toIndentedString.
	 */
	protected int[] paramIndex;
	protected QueryParameterSet queryParameters;
	protected WrapperQuery wrapperQuery;
	private WrapperQueryContext wrapperQueryContext ;
	
	 /**
	  * init needs the node set up by super, and throws if the plan has an output type with no
	  * matching holder.
	  */
	 Submit(int id, ServerSource source, QueryPlan pl, QueryParameterSet queryParameters,int[] paramIndex,int[] columns, ServerQueryContext queryContext) throws LeSelectException
	 {
	 	super(id, queryContext, source, false);
        this.paramIndex = paramIndex;
        this.queryParameters = queryParameters;
        init(pl, columns);
	 }
	 
	 protected void cancelInternal2() { }

	 protected void closeInternal2() { }

     protected boolean doesConsumeMemory() {
         return false;
     }

	 /**
	  * Cancellation is checked before any work, so a canceled query never starts or advances the
	  * remote fetch.
	  */
	 protected boolean nextInternal() throws LeSelectException {
         if (queryContext.isCanceling())
            throw QueryEngineExceptionHelper.queryCanceled();
		 boolean next = false;
		 boolean measurResponseTime = false;
		 if (rs == null) {
	        prepare();
	        execute();
            // Only the call that executes the query can turn timing on, so at most the first fetch
            // is timed.
            measurResponseTime = getSubmitContext().isMonitoringEnabled();
		 }
		 if(measurResponseTime){
		     getSubmitExecutionContext().startResponseTimer();
		 }
		 next = rs.next();
		 if (next) {
              // Warnings are read only after a row was fetched, and are traced rather than raised.
              SQLWarning warnings = rs.getWarnings();
	          if (warnings != null) {
                  TraceLog.Warning(warnings, "Connector result set warning: " + warnings.getMessage());
	          }
			  for (int i = 0; i < outVars.length; i++){
			     outVars[i].readFrom(rs, i); // warning: this starts from 0
			  }
		 }
         if(measurResponseTime){
             getSubmitExecutionContext().stopResponseTimer();
	     }

		  return next;
	 }
	 
	 public ConnectorResultSet getResultSet(){
		 return rs;
	 }  
	protected void queueInternal() throws LeSelectException {
	}
	
	/**
	 * Opens the node and creates its execution context. It records two texts for monitoring: the
	 * native one, made with the connector's translator, and the default one, made with the generic
	 * translator. It then builds the query actually sent, using the connector's translator plus
	 * the plan's op-tree text.
	 */
	public void prepare() throws LeSelectException 
	{
		open();
		createExecutionContext();
        getSubmitContext().setNativeQuery(SubmitUtil.generateWrapperQuery(true, queryContext, getWrapperReference(), getConnector(), plan));
        getSubmitContext().setDFQuery(SubmitUtil.generateWrapperQuery(false, queryContext, getWrapperReference(), getConnector(), plan));
		TranslationContext translationContext = new TranslationContextImpl(queryContext);
		WrapperExpressionTranslator translator = getConnector().getExpressionTranslator(translationContext);
	    WrapperQueryGenerator g = plan.generateWrapperQuery(getWrapperReference(), new WrapperQueryInfo(translator));
		g.simplify();
		StringBuffer sb = new StringBuffer();
		plan.toOpTreeQuery(sb);
		wrapperQuery = new WrapperQueryImpl(g, sb.toString(), plan.getOutputTypes(), plan.getOutputSizes());
		wrapperQueryContext = new WrapperQueryContextImpl(queryContext.getQueryID(), null, queryContext);
	}
	
	/**
	 * Returns null without contacting the source when the node is already closed.
	 */
	public RemoteResultSet execute() throws LeSelectException
	{
        if (getState() == ExecutableNode.State.CLOSED) {
            return null;
        }
	    try{
	        // With no execution context, each throwable in the inherited open collection is
	        // logged, so the reason for the missing context is traced.
	        if (getSubmitExecutionContext() == null) {
	            for (Throwable t : open) {
                    Log.log(new Exception(t),t.getMessage(),"");
                }
	        }
	         SubmitUtil.logQuery(getSubmitContext(), getSubmitExecutionContext(), this.getNodeType());
			 // startSubmitting, executeQuery and startFetching mark the monitoring phases in that
			 // order around the remote call.
			 getSubmitExecutionContext().startSubmitting();
	         RemoteResultSet rrs = getStatement().executeQuery(wrapperQuery, wrapperQueryContext, getSubmitExecutionContext());
	         getSubmitExecutionContext().startFetching();
			 // The statement's result must be a ConnectorResultSet, because nextInternal reads
			 // rows and warnings through that type.
			 rs = (ConnectorResultSet)rrs;
			 return rrs;
		 }catch(LeSelectException le){
			 getSubmitExecutionContext().setException(le);
			 if (queryContext.isCanceling()){
                 TraceLog.S(le, le.getMessage());
                 throw QueryEngineExceptionHelper.queryCanceled();
			 }
			 throw le;
		 }finally {
	         // Runs on success and failure, stopping the timer whenever an execution context
	         // exists.
	         if(getSubmitExecutionContext()!=null){
	        	getSubmitExecutionContext().stopResponseTimer();
	         }
		 }
	}
	
	/**
	 * The child must be a SubmitableNode, or the cast throws ClassCastException; it becomes both
	 * the plan and the only input node.
	 */
	public void setInputNode(Node child) throws LeSelectException
	{
		this.plan = (SubmitableNode)child;

        super.setInputNodes(new Node[] { child });
	}

	/**
	 * One child goes through setInputNode so plan is also set. Its LeSelectException is traced,
	 * not rethrown, because this override declares none. Any other count only updates the
	 * superclass and leaves plan as it was.
	 */
	public void setInputNodes(Node[] children) {
		if (children.length == 1)
			try {
				setInputNode(children[0]);
			} catch (LeSelectException e) {
				TraceLog.Error(e, e.getMessage());
			}
		else
			super.setInputNodes(children);
	}

    public int toDotString(StringBuffer sb, int nodeCount)
    {
        return toDotString(sb, nodeCount, "Submit");
    }

    protected int toDotString(StringBuffer sb, int nodeCount, String name)
    {
        sb.append(nodeCount);
        sb.append(" [label=\"" + name + "\\n " + getWrapperReference() + "\"");
        sb.append(", color=black, style=filled, peripheries=2, fontname=Arial, fontcolor=white];\n");

        int afterChild = plan.toDotString(sb, nodeCount + 1);
        sb.append(nodeCount);
        sb.append(" -> ").append(nodeCount + 1).append(";\n");

        return afterChild;
    }

    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId)
    {
        toIndentedString(outBuffer, indentation, doIndent, "submit", displayId);
    }

    /**
     * Renders name("wrapperRef", plan, retained columns, [params]). With doIndent, each argument
     * starts on a new line indented by indentation + 2 spaces. Otherwise arguments are separated
     * by ", ".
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
        
        // The parameter list is added only when paramIndex is set; for example {1, 3} renders as
        // "[p1, p3]".
        if(paramIndex != null)
        {
	        outBuffer.append(commaStr);     
	        outBuffer.append("[");     
	        
	        for(int i =0; i < paramIndex.length; i++)
	        {
	        	if(i>0)
	        		outBuffer.append(", ");
	        	outBuffer.append("p" + paramIndex[i]);
	        }
	        outBuffer.append("]");
        }
        
        outBuffer.append(")");
    }
	
    /**
     * Only the execution context is created here; the wrapper query is built later, in prepare.
     */
    protected void openInternal() throws LeSelectException {
		createExecutionContext();
    }
    
	public int getNodeType() {
		return NodeType.SUBMIT;
	}

	private void init(QueryPlan pl, int[] columns) throws LeSelectException {
		setInputNode((Node)pl);
		// plan was assigned by setInputNode just above, so its output types are available here.
		int[] types = plan.getOutputTypes();
		int cols = types.length;
		outVars = new ValueHolder[cols];
		// one value holder per output column, chosen by the column's wrapper type code
		for (int i = 0; i < cols; i++) {
			int type = types[i];
			switch (type) {
			case WrapperTypes.BINARY:
				outVars[i] = new BinaryHolder();
				break;
			case WrapperTypes.BOOLEAN:
				outVars[i] = new BooleanHolder();
				break;
			case WrapperTypes.DATE:
				outVars[i] = new DateHolder();
				break;
			case WrapperTypes.DECIMAL:
				outVars[i] = new DecimalHolder();
				break;
			case WrapperTypes.DOUBLE:
				outVars[i] = new DoubleHolder();
				break;
			case WrapperTypes.INTEGER:
				outVars[i] = new IntHolder();
				break;
			case WrapperTypes.BLOB:
				outVars[i] = new BlobHolder();
				break;
			case WrapperTypes.STRING:
				outVars[i] = new StringHolder();
				break;
			case WrapperTypes.TIME:
				outVars[i] = new TimeHolder();
				break;
			case WrapperTypes.TIMESTAMP:
				outVars[i] = new TimestampHolder();
				break;
			case WrapperTypes.NULL:
				outVars[i] = new NullHolder();
				break;
			default:
				throw new LeSelectInternalException("Internal error: unknown type " + type);
			}
		}
		// Binds the holders to this node's output, together with the columns to retain.
		setOutputVariables(outVars, columns);
	}
	
	/**
	 * A result set given here makes nextInternal skip prepare and execute, and no response time is
	 * measured for it.
	 */
	public void setResultSet(ConnectorResultSet resultSet)
	{
		this.rs =resultSet; 
	}
}
