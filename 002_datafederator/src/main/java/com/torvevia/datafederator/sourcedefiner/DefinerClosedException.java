package com.torvevia.datafederator.sourcedefiner;

/**
 * Unchecked, so calls on a closed definer may throw it without a throws clause.
 */
public class DefinerClosedException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    /**
     * Resource key; the operation name fills its single placeholder.
     */
    public static final String CLOSED_DEFINER = "DefinerClosedException.OPERATION_NOT_ALLOWED"; //$NON-NLS-1$

    private DefinerClosedException(String message) {
	super(message);
    }

    /**
     * Create closed definer exception
     * @param operation the operation name
     * @return the closed definer exception
     */
    public static DefinerClosedException createClosedDefinerException(
	    String operation) {
	StringBuilder message = new StringBuilder();
	message.append(Messages.getString(CLOSED_DEFINER,
		DefinerClosedException.class, operation));
	return new DefinerClosedException(message.toString());
    }
}
