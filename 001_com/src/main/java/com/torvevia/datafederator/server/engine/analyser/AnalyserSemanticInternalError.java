package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * General exception returned by the Query Analyser semantic phase.
 * 
 */
public class AnalyserSemanticInternalError extends AnalyserSemanticException {

    /**
     * Constructs a AnalyserSemanticInternalError exception with the specified detail message.
	 * 
     * @param reason
     *            the detail message
     */
    public AnalyserSemanticInternalError(String reason) {
        // The prefix marks the message as an internal error, and 10204 separates it from the 10202
        // used for ordinary semantic errors.
        super("Internal error: " + reason, 10204);
    }
    
    /**
     * Constructs a  AnalyserSemanticInternalError with cause.
	 * 
     * @param reason
     *            the detail message
     * @param next
     *            reference to an earlier exception
     */
    public AnalyserSemanticInternalError(String reason, LeSelectException next) {
        // This path goes through the parent's chained constructor, which fixes the code at 10202,
        // so a chained internal error does not carry 10204.
        super("Internal error: " + reason, next);
    }
}
