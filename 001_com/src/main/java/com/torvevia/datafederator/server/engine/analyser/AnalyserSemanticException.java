package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Exceptions returned by the Query Analyser in case of  error during the semantical phase.
 * 
 */
public class AnalyserSemanticException extends AnalyserException {
    
    /**
     * Constructs a AnalyserSemanticException exception with the semantic error code.
     * 
     * 
     * @param reason
     *            the detail message
     */
    public AnalyserSemanticException(String reason) {
        // 10202 is the default semantic error code, and it is also used by the chained constructor
        // below.
        super(reason, 10202);
    }
    
    /**
     * Constructs a AnalyserSemantic exception.
     * 
     * 
     * @param reason
     *            the detail message
     * @param errorCode
     *            the error code
     */
    public AnalyserSemanticException(String reason, int errorCode) {
        super(reason, errorCode);
    }

    /**
     * Constructs a  AnalyserSemanticException with cause.
     * 
     * 
     * @param reason
     *            the detail message
     * @param next
     *            reference to an earlier exception
     */
    public AnalyserSemanticException(String reason, LeSelectException next) {
        // The chained form always uses 10202; a caller who needs a different code together with a
        // cause has no constructor for that here.
        super(reason, 10202, next);
    }

    /**
     * Constructor for  AnalyserSemanticException
     * @param aKey  java property key
     * @param aParameters  message arguments
     */
    public AnalyserSemanticException(String aKey, Object[] aParameters) {
            // The key must exist in the analyser COMPONENT resources, since the message text is
            // read from there rather than from aKey.
            super(AnalyserExceptionHelper.COMPONENT, aKey, aParameters);
    }

    /**
     * Constructor for  AnalyserSemanticException
     * @param aKey  java property key
     * @param aParameters  message arguments
     * @param aCause  the cause
     */
    public AnalyserSemanticException (String aKey, Object[] aParameters, Exception aCause) {
            // Keyed variant that also records aCause, which may be any Exception rather than only
            // a LeSelectException.
            super(AnalyserExceptionHelper.COMPONENT, aKey, aParameters, aCause);
    }
}
