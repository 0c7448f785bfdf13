package com.torvevia.datafederator.server.core;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;

import java.util.Locale;

/**
 * Helping class for localization of the core messages.
 *
 */
public class CoreLocalizationHelper {
    /**
     * RB special component
     */
    static final Component COMPONENT = new Component(CoreLocalizationHelper.class.getPackage(), "core");
    
    /**
     * Get a message in another locale
     * @param s the key in the string table
     * @param locale the target locale
     * @return the String
     */
    public static String getLocalizedMessage(String s, Locale locale) {
        // do not provide arguments because there are none in messages resource bundle.
        return MessageHelper.format(COMPONENT, locale, s, new Object[0]);
    }        
}
