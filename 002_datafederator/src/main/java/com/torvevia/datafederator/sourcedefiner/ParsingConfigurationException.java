package com.torvevia.datafederator.sourcedefiner;

/**
 * ParsingConfigurationException is thrown when
 * the configuration file could not be parse
 * @see SourceDefinitionLoaderService
 * 
 */
public class ParsingConfigurationException extends RuntimeException {

    private static final long serialVersionUID = -3285069878313593373L;

    /**
     * Unchecked wrapper; it carries no code and no message of its own.
     */
    private ParsingConfigurationException(Throwable t) {
	super(t);
    }

    /**
     * Create a ParsingConfigurationException for configuration parsing exceptions
     * @param t the nested cause 
     * @return the configuration exception instance
     */
    public static ParsingConfigurationException createConfigurationException(
	    Throwable t) {
	return new ParsingConfigurationException(t);
    }

}
