package com.torvevia.datafederator.wrappers.Common;

/**
 * Exception thrown to notify that a parameter is not defined.
 */
public class UndefinedParameterException extends Exception {
    /**
     * Kept so callers can report which parameter was missing without parsing the message text.
     */
    private String parameterName;

    public UndefinedParameterException(String parameterName) {
        super("Undefined parameter '" + parameterName + "'");
        this.parameterName = parameterName;
    }

    public String getParameterName() {
        return parameterName;
    }
}
