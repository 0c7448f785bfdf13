package com.torvevia.datafederator.common;

import com.torvevia.datafederator.common.i18n.Localizable;
import com.sap.tracelog.TraceLog;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;

public class MessageHelper {
    /**
     * @param component
     * @param locale
     * @param messageKey
     * @param arguments
     * @return formatted string for localized message
     */
	public static String format( Component  component,
                                 Locale     locale,
                                 String     messageKey,
                                 Object [ ] arguments) {

        String parameterizedMessage;
        try
        {
            // Throws MissingResourceException for a missing bundle or key; both end in the catch
            // below.
            parameterizedMessage = component.getMessagesBundle(locale)
                                                      .getString(messageKey);
            // A null arguments array throws NullPointerException here, which is not caught.
            Object[] localizedArguments = new Object[arguments.length];
            for (int index = 0; index < arguments.length; index++)
            {
                Object arg = arguments[index];
                if (arg instanceof Localizable)
                {
                    Localizable larg = (Localizable)arg;
                    // Changes the locale of the argument object passed in, so the caller sees that
                    // change afterward.
                    larg.setLocale(locale);
                    localizedArguments[index] = larg.getLocalizedMessage();
                    if (TraceLog.S.wouldTrace())
                    {
                        TraceLog.S("Found a Localizable argument: " + arg);
                        TraceLog.S("Localized version: "
                                + localizedArguments[index]);
                    }
                }
                else
                    localizedArguments[index] = arg;
            }
            return MessageFormat.format(parameterizedMessage, localizedArguments);
        }
        catch( MissingResourceException e)
        {
            TraceLog.S("Value not found for messageKey: " + messageKey);

            // Falls back to the raw key so that a message is always produced.
            return messageKey;
        }
    }

    /**
     * Formats a message that takes no arguments.
     */
    public static String format(Component component, Locale locale, String messageKey) {
        return format(component, locale, messageKey, new Object[0]);
    }

    /**
     * Gets the vendor code related to a given message of a particular component.
     *
     * @param component A <code>Component</code> object.
     * @param messageKey A <code>String</code> object.
     * @return An <code>int</code> containing the vendor code associated to
     *         this message.
     */
    public static int getVendorCode(Component component, String messageKey)
    {
        try
        {
            String value = component.getCodesBundle().getString(component.getVendorCodeKey(messageKey));
            try
            {
                // A non-numeric code in the bundle falls back to DEFAULT_CODE instead of failing.
                return Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                TraceLog.S("VendorCode '" + value + "' invalid for messageKey: " + messageKey);
                return ErrorCodes.DEFAULT_CODE;
            }
        }
        catch (MissingResourceException e)
        {
            TraceLog.S("VendorCode not found for messageKey: " + messageKey);
            return ErrorCodes.DEFAULT_CODE;
        }
    }


    /**
     * Gets the SQL State related to a given message of a particular component.
     *
     * @param component A <code>Component</code> object.
     * @param messageKey A <code>String</code> object.
     * @return A <code>String</code> containing the vendor message state
     * associated to the message.
     */
    public static String getSQLState(Component component, String messageKey)
    {
        try
        {
        	return component.getCodesBundle().getString(component.getSQLStateKey(messageKey));
        }
        catch (MissingResourceException e)
        {
            // A missing state falls back to HY000.
            TraceLog.M("SQLState not found for messageKey: " + messageKey);
            return Constants.DEFAULT_SQLSTATE_ERROR;
        }
    }

}
