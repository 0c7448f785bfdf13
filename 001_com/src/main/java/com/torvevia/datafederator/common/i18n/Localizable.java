package com.torvevia.datafederator.common.i18n;

import java.util.Locale;

public interface Localizable
{
    /**
     * Sets the locale that getLocalizedMessage uses.
     */
    void setLocale(Locale locale);

    String getLocalizedMessage();
}
