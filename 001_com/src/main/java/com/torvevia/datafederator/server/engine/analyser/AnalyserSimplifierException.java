package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Exceptions returned by the Query Analyser in case of  error during the simplifier phase.
 * 
 */
public class AnalyserSimplifierException extends AnalyserException {
    
    /**
     * Constructs a AnalyserSimplifierException exception with the simplifier error code.
     * 
     * 
     * @param reason
     *            the detail message
     */
    public AnalyserSimplifierException(String reason) {
        // 10203 is the default simplifier code and is shared with the chained constructor below.
        super(reason, 10203);
    }
    
    /**
     * Constructs a AnalyserSimplifier exception.
     * 
     * 
     * @param reason
     *            the detail message
     * @param errorCode
     *            the error code
     */
    public AnalyserSimplifierException(String reason, int errorCode) {
        super(reason, errorCode);
    }

    /**
     * Constructs a  AnalyserSimplifierException with cause.
     * 
     * 
     * @param reason
     *            the detail message
     * @param next
     *            reference to an earlier exception
     */
    public AnalyserSimplifierException(String reason, LeSelectException next) {
        // The chained form always reports 10203, whatever the cause's own code.
        super(reason, 10203, next);
    }

    /**
     * Constructor for  AnalyserSimplifierException
     * @param aKey  java property key
     * @param aParameters  message arguments
     */
    public AnalyserSimplifierException (String aKey, Object[] aParameters) {
            // Unlike the parse and semantic exceptions, there is no keyed constructor here that
            // takes a cause.
            super(AnalyserExceptionHelper.COMPONENT, aKey, aParameters);
    }
}
