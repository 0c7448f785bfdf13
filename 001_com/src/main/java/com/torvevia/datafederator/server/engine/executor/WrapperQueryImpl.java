package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.InvalidUnionQueryException;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery;
import com.sap.tracelog.TraceLog;

public class WrapperQueryImpl implements WrapperQuery {

    private String opTree = null;
    private WrapperQueryGenerator queryGenerator;
    private int[] outputTypes; //expected result types, might be null, if not specified and cannot be statically evaluated
    private int[] outputSizes; //expected result sizes, might be null, if not specified and cannot be statically evaluated
    
    public WrapperQueryImpl(WrapperQueryGenerator g, String opTree, int[] outputTypes, int[] outputSizes) {
        queryGenerator = g;
        this.opTree = opTree;
        this.outputTypes = outputTypes;
        this.outputSizes = outputSizes;
    }
    
    public boolean isSimple() {
        return queryGenerator.isSimple;
    }

    public WrapperUnionQuery toUnionQuery() throws InvalidUnionQueryException {
        // Only simple generators can become union queries; others raise
        // InvalidUnionQueryException.
        if (!queryGenerator.isSimple) {
            throw new InvalidUnionQueryException();
        }
        else {
            return new WrapperUnionQueryImpl(queryGenerator, opTree);            
        }
    }

    /**
     * Generation errors are logged and swallowed, returning a placeholder text instead of
     * throwing.
     */
    public String getSQLString() {
        try {
            return queryGenerator.getSQLString();
        }
        catch (LeSelectException e) {
            TraceLog.Error(e, "Can not generate the query in the dialect of the source");// NOTRANS
            return "<internal error: can not generate fragment query>";// NOTRANS
        }
    }
    
    public String getSQLString(WrapperQueryParameterSet parameterSet) {
        try {
            return queryGenerator.getSQLString(parameterSet);
        }
        catch (LeSelectException e) {
            TraceLog.Error(e, "Can not generate the query in the dialect of the source");// NOTRANS
            return "<internal error: can not generate fragment query>";// NOTRANS
        }
    }

    public String getPartialOpTreeQuery() {
        return opTree;
    }

    public String toString() {
        return queryGenerator.toString();
    }

    /**
     * Return the expected types of the results of the query. 
     * @return the expected types of the results of the query
     */
    public int[] getExpectedResultTypes() {
        // May be null when the types were neither given nor derivable; the caller must handle
        // that.
        return outputTypes;
    }
    
    /**
     * Return the expected sizes of the results of the query. 
     * @return the expected sizes of the results
     */
    public int[] getExpectedResultSizes() {
        // Same as the types, the sizes may be null.
        return outputSizes;
    }
    
}
