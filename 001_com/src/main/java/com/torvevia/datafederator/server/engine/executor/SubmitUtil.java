/*
 * Static helpers shared by submit operators. They build the text of the wrapper query a plan would
 * send, with either the connector's translator or the default translator, and write one
 * semicolon-separated trace line per submission. The three generate methods repeat the same steps:
 * choose a translator, let the node build and simplify a generator, wrap it and return the
 * wrapper's toString. They differ only in how the generator is obtained. Submit and SubmitUpdate
 * call generateWrapperQuery twice, native and default, to store both texts for monitoring.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.connector.Connector;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;
import com.torvevia.datafederator.server.monitoring.SubmitInfo;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.wrappers.WrapperDefaultExpressionTranslator;
import com.sap.tracelog.TraceLog;

public class SubmitUtil {
    public static final String LOG_SEPARATOR =";";;

    /**
     * Writes operator code, simplified operator id, execution ordinal, source name, native SQL and
     * parameters, in that order. For example, an unparameterized submit logs
     * "S;<opId>;;<source>;<sql>;", and a parameterized one on its second run logs
     * "S;<opId>;<ordinal>;<source>;;<params>".
     */
    public static void logQuery(SubmitInfo submitContext, SubmitExecutionInfo executionContext, int operator) {
        String opString=operatorOriginToString(operator);
        String opId = submitContext.getSimplifiedQueryOperatorId();
        String submitId = executionContext.getExecutionOrdinal()+"";
        String wa = submitContext.getSourceName();
        String sql = submitContext.getNativeSqlQuery();
        String params = executionContext.getParametersAsString();
        //case not parameterized => no submitId no params
        //case parameterized and not executed the first time => no sql
        //case parameterized and executed the first time => sql and params
        if (!submitContext.isParameterized()) {
            submitId="";
            params="";
        } else {
            if (submitContext.getNbExecution()>1)
                sql="";
        }
        StringBuffer sb = new StringBuffer();
        sb
        .append(opString)
           .append(LOG_SEPARATOR)
        .append(opId)
           .append(LOG_SEPARATOR)
        .append(submitId)
           .append(LOG_SEPARATOR)
        .append(wa)
           .append(LOG_SEPARATOR)
        .append(sql)
           .append(LOG_SEPARATOR)
        .append(params);
        
        TraceLog.M(sb.toString());
    }
    
    /**
     * The connector's translator is used only when sourceNative is true and a connector is given.
     * Otherwise the default translator is used, so without a connector the native text equals the
     * default one.
     */
    public static String generateWrapperQuery(boolean sourceNative, ServerQueryContext queryContext,
            WrapperReference wrapperReference, Connector wrapperConnection, SubmitableNode submitableNode)
    		throws LeSelectException {
        WrapperQueryGenerator g = null;
        TranslationContext translationContext = new TranslationContextImpl(queryContext);
    	com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator translator;
    	if (sourceNative && wrapperConnection != null)
    		translator = wrapperConnection.getExpressionTranslator(translationContext);
    	else
    		translator = new WrapperDefaultExpressionTranslator(translationContext);
        g = submitableNode.generateWrapperQuery(wrapperReference, new WrapperQueryInfo(translator));
        g.simplify();
        StringBuffer sb = new StringBuffer();
        // Unlike Submit.prepare, nothing is appended to sb, so the query is wrapped without
        // op-tree text; only its toString is returned.
        WrapperQuery wq = new WrapperQueryImpl(g,sb.toString(), submitableNode.getOutputTypes(), submitableNode.getOutputSizes());
        return wq.toString();
    }
    
    /**
     * Same steps, but the node builds a parameterized query from parameterTypes, one type per bind
     * parameter.
     */
    public static String generateParameterizedWrapperQuery(boolean sourceNative, int[] parameterTypes, ServerQueryContext queryContext,
            Connector wrapperConnection, WrapperReference wrapperReference, SubmitableBindAccess submitableNode)
    		throws LeSelectException {
        WrapperQueryGenerator g = null;
        TranslationContext translationContext = new TranslationContextImpl(queryContext);
    	com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator translator;
    	if (sourceNative && wrapperConnection != null)
    		translator = wrapperConnection.getExpressionTranslator(translationContext);
    	else
    		translator = new WrapperDefaultExpressionTranslator(translationContext);
        g = submitableNode.generateParameterizedWrapperQuery(parameterTypes, wrapperReference, new WrapperQueryInfo(translator));
        g.simplify();
        StringBuffer sb = new StringBuffer();
        WrapperQuery wq = new WrapperQueryImpl(g, sb.toString(), submitableNode.getOutputTypes(), submitableNode.getOutputSizes());
        return wq.toString();
    }

    /**
     * The wrapper reference comes from the connector, so wrapperConnection must be non-null even
     * when sourceNative is false.
     */
    public static String generateParameterizedWrapperQuery(boolean sourceNative, int[] parameterTypes, ServerQueryContext queryContext,
            Connector wrapperConnection, PreparedSubmit submit)
    		throws LeSelectException {
        WrapperQueryGenerator g = null;
        TranslationContext translationContext = new TranslationContextImpl(queryContext);
    	com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator translator;
    	if (sourceNative && wrapperConnection != null)
    		translator = wrapperConnection.getExpressionTranslator(translationContext);
    	else
    		translator = new WrapperDefaultExpressionTranslator(translationContext);
    	
        g = submit.generateWrapperQuery(parameterTypes, wrapperConnection.getWrapperReference(), new WrapperQueryInfo(translator));
        g.simplify();
        StringBuffer sb = new StringBuffer();
        WrapperQuery wq = new WrapperQueryImpl(g, sb.toString(), submit.getOutputTypes(), submit.getOutputSizes());
        return wq.toString();
    }	
        
    // maps the operator node type to its one-letter log code; unknown types give "U"
    private static String operatorOriginToString(int operator) {
        String str;
        switch(operator) {
        case NodeType.BIND_JOIN:
            str = "B";
            break;
        case NodeType.SUBMIT:
            str = "S";
            break;
        case NodeType.ASYNC_SUBMIT:
            str = "A";
            break;
        default:
            str = "U";
        }
        return str;
    }
}
