package com.torvevia.datafederator.sourcedefiner;

/**
 * ParsingException is thrown when
 * import definition occurs 
 * @see Configuration
 *
 */
public class ParsingException extends DataFederatorSourceDefinerException {


	private static final long serialVersionUID = -3285069878313593373L;

    /**
     * The message comes from the cause, through Throwable(Throwable).
     */
    private ParsingException(int code, Throwable t) {
	super(code, t);
    }
    
    /**
     * Create a ParsingException for configuration parsing exceptions
     * @param t the nested cause 
     * @return the ParsingException instance
     */
    public static ParsingException createParsingException(
	    Throwable t) {
	// Always created with code CODE_PARSING (6).
	return new ParsingException(CODE_PARSING, t);
    }
}
