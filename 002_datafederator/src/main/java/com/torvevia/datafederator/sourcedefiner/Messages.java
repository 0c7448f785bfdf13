/*
 * Looks up localized exception messages in a resource bundle chosen per exception class and fills
 * their placeholders with MessageFormat, using one static locale that setLocale changes for all
 * later calls.
 */
package com.torvevia.datafederator.sourcedefiner;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private Messages() {
    }

    private static Locale locale = Locale.getDefault();

    /**
     * Generate the messages associated to the key elementKey.
     * 
     * @param elementKey the key for messages
     * @return the formatted message
     */
    public static String getString(String elementKey,
	    Class<? extends Exception> o, Object... args) {
	// A missing bundle makes getBundle throw MissingResourceException, which is not caught here.
	ResourceBundle bundle = ResourceBundle.getBundle(getBaseName(o),
		locale);
	String value = null;
	try {
	    value = bundle.getString(elementKey);
	} catch (MissingResourceException e) {
	    // A missing key yields the key wrapped in '!' instead of an exception.
	    return '!' + elementKey + '!';
	}
	return getFormattedString(value, args);
    }
    
    public static void setLocale(Locale locale) {
    	Messages.locale = locale;
    }

    /**
     * Appends to the package name with no separator, e.g. CheckerException gives
     * com.torvevia.datafederator.sourcedefiner.messagesCheckerException.
     */
    private static String getBaseName(Class<? extends Exception> o) {
	StringBuffer basePackage = new StringBuffer(o.getPackage().getName());
	basePackage.append(".messages");
	basePackage.append(o.getSimpleName());
	return basePackage.toString();
    }

    private static String getFormattedString(String value, Object... args) {
        return MessageFormat.format(value, args);
    }
}
