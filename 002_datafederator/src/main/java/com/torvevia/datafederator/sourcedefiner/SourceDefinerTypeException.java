package com.torvevia.datafederator.sourcedefiner;

/**
 * SourceDefinerType exception thrown when
 * the type of the source definition is not found
 * or is not identified
 * @see SourceDefinitionLoaderService
 * 
 */
public class SourceDefinerTypeException extends
	DataFederatorSourceDefinerException {

    /**
     * Resource key; its message takes no arguments.
     */
    public static final String NO_DEFINER_TYPE = "SourceDefinerTypeException.NO_DEFINER_TYPE"; //$NON-NLS-1$
    /**
     * Resource key; the unrecognised type fills its one placeholder.
     */
    public static final String UNKNOWN_DEFINER_TYPE = "SourceDefinerTypeException.UNKNOWN_DEFINER_TYPE"; //$NON-NLS-1$

    private SourceDefinerTypeException(int code, String message) {
	super(code, message);
    }

    /**
     * Used when the definition names no source type at all.
     */
    public static SourceDefinerTypeException createNoTypeException() {
	String message = Messages.getString(NO_DEFINER_TYPE, SourceDefinerTypeException.class);
	return new SourceDefinerTypeException(CODE_NO_DEFINER_TYPE, message);
    }

    /**
     * Used when the type is named but not recognised; the code is kept separate from the no-type
     * case.
     */
    public static SourceDefinerTypeException createUnknownTypeException(String type) {
	    String message = Messages.getString(UNKNOWN_DEFINER_TYPE, SourceDefinerTypeException.class, type);
	    return new SourceDefinerTypeException(CODE_UNKNOWN_DEFINER_TYPE, message);
    }
}
