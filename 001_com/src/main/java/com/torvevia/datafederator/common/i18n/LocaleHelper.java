/*
 * Parses a user-supplied locale code into a Locale, accepting only codes the JVM recognises, and
 * formats a Locale back into a code. getNormalizedLocaleCode chains the two, for example "fr_ca"
 * becomes "fr_CA". supportsLocale reports whether parsing gives a Locale.
 */
package com.torvevia.datafederator.common.i18n;

import java.util.Locale;

public class LocaleHelper
{
    /**
     * Both patterns are case-sensitive, so getLocale upper-cases its input before matching.
     */
    private static final String LOCALE_CODE_REGULAR_EXPRESSION = "[A-Z][A-Z]_[A-Z][A-Z]";
    /**
     * The optional underscore lets "FR" and "FR_" both be read as a language-only code.
     */
    private static final String LANGUAGE_CODE_REGULAR_EXPRESSION = "[A-Z][A-Z]_?";

    public static Locale getLocale(String localeCode)
    {
        if ( null == localeCode )
            return null;

        localeCode = localeCode.toUpperCase(Locale.ENGLISH);

        // "dev" is returned without any ISO check.
        if ( localeCode.equals("DEV") )
            return new Locale("dev");

        if ( localeCode.matches(LANGUAGE_CODE_REGULAR_EXPRESSION) )
        {
            String language = localeCode.substring(0, 2).toLowerCase(Locale.ENGLISH);

            // Only two-letter ISO language codes are accepted, so "XX" gives null.
            for ( String lang : Locale.getISOLanguages() )
            {
                if ( language.equals(lang) )
                    return new Locale(lang);
            }

            return null;
        }
        else
        {
            if ( localeCode.matches(LOCALE_CODE_REGULAR_EXPRESSION) )
            {
                String language = localeCode.substring(0, 2).toLowerCase(Locale.ENGLISH);
                String country = localeCode.substring(3, 5);

                // The country stays upper case, so "en_us" gives language "en" and country "US".
                // The result is null if no available locale has that language and country.
                Locale locale = new Locale(language, country);

                for ( Locale loc : Locale.getAvailableLocales() )
                {
                    if ( locale.getLanguage().equals(loc.getLanguage()) && locale.getCountry().equals(loc.getCountry()) ) 
                        return locale;
                }

                return null;
            }
            else
                return null;
        }
    }

    public static String getLocaleCode(Locale locale)
    {
        if ( null == locale )
            return null;

        // A locale with no country gives "fr", and one with a country gives "fr_CA".
        if ( locale.getCountry().equals("") )
            return locale.getLanguage();
        else
            return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static String getDataLocaleCode(Locale dataLocale)
    {
        if ( null == dataLocale )
            return null;

        if ( dataLocale.getCountry().equals("") )
            return dataLocale.getLanguage();
        else
            return dataLocale.getLanguage() + "_" + dataLocale.getCountry();
    }

    public static String getNormalizedLocaleCode(String localeCode)
    {
        return getLocaleCode(getLocale(localeCode)); 
    }
    
    public static boolean supportsLocale(String localeCode)
    {
        return getLocale(localeCode) != null;
    }
}
