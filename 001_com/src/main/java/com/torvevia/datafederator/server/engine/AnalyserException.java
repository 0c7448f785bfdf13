package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.engine.analyser.AnalyserExceptionHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Class representing an error thrown during query analysis.
 */
public class AnalyserException extends LeSelectException {

    /**
     * With no error type given, the analyser default 10200 is used.
     */
    public AnalyserException( String message ) {
        super( message, 10200 );
    }

    public AnalyserException( String message, int errorType ) {
        super( message, errorType );
    }

    public AnalyserException( String message, int errorType, LeSelectException nextException ) {
        super( message, errorType, nextException );
    }

    /**
     * Chains the cause exception and also uses the default error type 10200.
     */
    public AnalyserException( String message, LeSelectException nextException ) {
        super( message, 10200, nextException );
    }

    /**
     * Construct an instance of the exception from the provided key and arguments
     * @param componentNumber Number of the component which throws the exception
     * @param key The key to retrieve the I18N message
     * @param arguments The arguments used to format the I18N message
     */
    public AnalyserException( Component componentNumber, String key, Object[] arguments ) {
        // The message text is resolved from the I18N key and arguments, not given directly.
        super( componentNumber, key, arguments );
    }
    
    /**
     * Construct an instance of the exception from the provided key and arguments
     * @param componentNumber Number of the component which throws the exception
     * @param key The key to retrieve the I18N message
     * @param arguments The arguments used to format the I18N message
     * @param e internal (cause) exception
     */
    public AnalyserException( Component componentNumber, String key, Object[] arguments, Exception e ) {
    	super( componentNumber, key, arguments, e );
    }
    
    /**
     * Construct an instance of the exception for the Analyser component from the provided key and arguments
     * @param key The key to retrieve the I18N message
     * @param arguments The arguments used to format the I18N message
     */
    public AnalyserException( String key, Object[] arguments ) {
    	// Shortcut that fills in the Analyser component.
    	super( AnalyserExceptionHelper.COMPONENT, key, arguments );
    }

}
