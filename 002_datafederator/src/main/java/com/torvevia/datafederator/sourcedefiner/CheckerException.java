package com.torvevia.datafederator.sourcedefiner;

/**
 * Exception Class thrown if the value does not match checker expression of the ConfigurationProperty,
 * when the value is set
 *
 */

public class CheckerException extends DataFederatorSourceDefinerException {

    /**
     * Resource key for the message; the value and property name fill its two placeholders, in that
     * order.
     */
    public static final String VALUE_NOT_VALID = "CheckerException.VALUE_NOT_VALID"; //$NON-NLS-1$

    protected CheckerException(int code, String message) {
	super(code, message);

    }

    /**
     * Create a CheckerException instance
     * @param value the value which does not match checker pattern
     * @param propName the property name
     * @return the CheckerException instance
     */
    public static CheckerException createCheckerException(String value, String propName) {
	// A key absent from the bundle yields the key wrapped in '!' rather than an exception.
	StringBuilder message = new StringBuilder();
	message.append(Messages.getString(VALUE_NOT_VALID, 
		  CheckerException.class, value, propName));
	// Every checker failure carries CODE_CHECKER, whichever property was rejected.
	return new CheckerException(CODE_CHECKER, message.toString());
    }

}
