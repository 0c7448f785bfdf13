package com.torvevia.datafederator.server.params;

import com.torvevia.datafederator.common.MessageHelper;

import java.util.Locale;

/**
 * Helper to translate exception already formatted.
 * 
 */
public class ParameterLocalizationHelper {

    /**
     * Return a translated message (an exception already formatted).
     * 
     * @param exceptMessage
     *            an exception already formatted
     * @param locale
     *            the Current locale
     * @return translated message
     */
    public static String getLocalizedMessage(String exceptMessage,
	    Locale locale) {

	// The already formatted message is used as the message key in the parameters exception
	// component, with no arguments, so translation works only if that exact text is a known key.
	return MessageHelper.format(ParametersExceptionHelper.COMPONENT,
		locale, exceptMessage, new Object[0]);
    }
}
