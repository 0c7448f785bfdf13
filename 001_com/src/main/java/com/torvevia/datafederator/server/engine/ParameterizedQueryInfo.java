/*
 * Holds a prepared query's operator tree together with its parameter set and result type. The
 * constructor wraps the tree text once as optree(tree, {"col", ...}); using the result column
 * names. After callers fill the parameter set, getParameterizedOpTree substitutes each placeholder
 * $'i' with parameter i's op-tree string. The stored template is never changed, so parameters can
 * be cleared and reset for another run.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.Util;

import java.util.regex.Matcher;

public class ParameterizedQueryInfo
{
	// Represents an operator tree but not in a canonical form, it's just a representation for internal use.
	private String		        opTree			= null;
	private QueryParameterSet       parameterSet    = null;
	private String              queryID         = null;
	private ResultType          resultType      = null;
	
    public ParameterizedQueryInfo(String queryID, ResultType resultType, String opTree,
			QueryParameterSet parameterSet) 
    {
    	this.parameterSet = parameterSet;
        this.queryID = queryID;
        this.resultType = resultType;
        // Must run after resultType is assigned, because constructParameterizedOpTree reads the
        // column names from it.
        this.opTree = constructParameterizedOpTree( opTree );
    }

    public void setParameter (int parameterNumber,
                              int leSelectType,
                              String wrapperValue) throws LeSelectException
    {
    	parameterSet.setParameter(parameterNumber, leSelectType, wrapperValue);
    }
    
    public void clearParameters()
    {
    	parameterSet.clearParameters();
    }
    
    public int getNumberOfParameters()
    {
    	return parameterSet.getNumberOfParameters();
    }

    public String getQueryId()
    {
		return queryID;
    }

    public String getParameterizedOpTree () throws LeSelectException
    {
        // Substitution is refused until the parameter set reports that all parameters are set.
        if (!parameterSet.areParametersSet())
        	throw new LeSelectException("Parameters are not set in query!");
        
    	// Works on a copy, so the stored template keeps its placeholders for later calls.
    	String opTree = new String(this.opTree);
        
        for (int i=0; i < parameterSet.getNumberOfParameters(); i++)
        {
        	// The regex matches the literal text $'i'. For i = 1 it matches $'1' but not $'10',
        	// because the closing quote must follow the digit. Placeholder numbers are 0-based,
        	// like the loop.
        	String toReplace = new String("\\$\\'" + i + "\\'");
        	// quoteReplacement keeps any $ or backslash in a parameter value literal instead of
        	// reading it as a group reference.
        	String replacement = Matcher.quoteReplacement(parameterSet.getOpTreeStringValue(i));
        	opTree = opTree.replaceAll(toReplace, replacement);
        }
        
        return opTree;
    }
    
    public ResultType getResultType()
    {
    	return resultType;
    }
    
    private String constructParameterizedOpTree( String opTree )
    {
        StringBuffer result = new StringBuffer( "optree(" );
        result.append( opTree );
        result.append( ", {" );
        // Example: tree T with columns A and B gives optree(T, {"A", "B"}); while zero columns
        // give optree(T, {});.
        int count = resultType.getColumnCount();
        for( int i = 0 ; i < count ; i++ )
        {
            if( i > 0 )
                result.append( ", " );
            result.append( "\"" );
            result.append( Util.doEscapeDoubleQuoted(resultType.getColumnName( i ) ) );
            result.append( "\"" );
        }
        result.append( "});" );
        return result.toString();
    }

}
