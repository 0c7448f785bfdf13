package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AnalyserException;

/**
 * Exceptions returned by the Query Analyser in case of error while parsing a query.
 * 
 */
public class AnalyserParseException extends AnalyserException {
    /**
     * Constructs a AnalyserParseException exception with the parse error code.
     * 
     * 
     * @param reason
     *            the detail message
     */
    public AnalyserParseException(String reason) {
        // 10201 is the fixed code for parse errors; the two-argument constructor lets a caller
        // override it.
        super(reason, 10201);
    }

    /**
     * Constructs a AnalyserParseException exception.
     * 
     * 
     * @param reason
     *            the detail message
     * @param errorCode
     *            the error code
     */
    public AnalyserParseException(String reason, int errorCode) {
        super(reason, errorCode);
    }
    
    /**
     * Constructor for  AnalyserParseException
     * @param aKey  java property key
     * @param aParameters  message arguments
     */    
    public AnalyserParseException(String aKey, Object[] aParameters) { 
            // Keyed constructors resolve text through the analyser COMPONENT, so aKey should be
            // one of the AnalyserExceptionHelper constants.
            super(AnalyserExceptionHelper.COMPONENT, aKey, aParameters); 
    }

    /**
     * Constructor for  AnalyserParseException
     * @param aKey  java property key
     * @param aParameters  message arguments
     * @param aCause  the cause
     */    
    public AnalyserParseException (String aKey, Object[] aParameters, Exception aCause) { 
            // Same key lookup as above, with aCause kept as the underlying exception.
            super(AnalyserExceptionHelper.COMPONENT, aKey, aParameters, aCause); 
    }
}
