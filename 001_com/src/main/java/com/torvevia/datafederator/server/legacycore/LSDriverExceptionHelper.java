/*
 * Converts a LeSelectException into an LSDriverException for the driver API, carrying over its
 * localized message, SQL state and error code.
 */
package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.i18n.Localizable;
import com.sap.tracelog.TraceLog;

import java.util.Locale;

public class LSDriverExceptionHelper {

    public static LSDriverException create(LeSelectException exception, Locale locale) {
    	TraceLog.S("Using locale:" + locale);
    	
    	// Every Localizable in the cause chain gets the locale before the message is read, so the
    	// getLocalizedMessage call below can use it.
    	for (Throwable t = exception; t != null; t = t.getCause()) {
    		if (t instanceof Localizable) {
    			((Localizable) t).setLocale(locale);
    		}
    	}
    	
    	// wrap the localized message in a new driver exception
        LSDriverException lse = new LSDriverException(exception.getLocalizedMessage(), exception.getSQLState(), exception.getErrorCode());
        // Attaching the original exception as the cause keeps its stack trace and cause chain
        // available to the driver side.
        lse.initCause(exception);
    	
        return lse;
    }
    
}
