package com.sap.datafederator.service.exception;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.foundation.exception.CheckedException;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Wrapper for LeSelectExceptions.
 * Used to enforce the catching of LeSelectExceptions.
 * Extends message formating to add "DF " at the beginning of the message ident.
 * Message context text should stay in the same language than messages in other part
 * of the server.
 */
public class CheckedLeSelectException extends CheckedException {
    
    private static final long serialVersionUID = 288579449957324074L;
    
    private static final String LESELECT_ERROR_CODE_PREFIX = "DF";
    
    private LeSelectException leSelectException = null;
    
    /**
     * @param exception : The wrapped LeSelectException 
     */
    public CheckedLeSelectException(LeSelectException exception) {
        // The message ident is "DF " plus the wrapped error code, with a single space between
        // them; a null exception fails here with a NullPointerException before the field is set.
        super(LESELECT_ERROR_CODE_PREFIX + " " + exception.getErrorCode(), null, CheckedLeSelectException.class.getClassLoader(), exception);
        leSelectException = exception;
    }
    
    /*
     * Builds the message from the wrapped LeSelectException instead of the resource bundle.
     */
    public String constructErrorMessage(ResourceBundle rb, Locale locale, String mask) {
        // Only reachable as null if the field was never assigned, for instance after
        // deserialization without it; callers then get a null message.
        if (leSelectException == null) {
            return null;
        }
        // Let the wrapped exception localize its own message in the requested locale
        leSelectException.setLocale(locale);
        return leSelectException.getLocalizedMessage();
    }
}
