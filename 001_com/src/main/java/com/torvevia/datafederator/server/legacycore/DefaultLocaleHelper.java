package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.i18n.LocaleHelper;
import com.sap.tracelog.TraceLog;

import java.util.Locale;

/**
 * This class helps to provide the default locale, read from the
 * <code>CoreInstallParameters</code>.
 */
public class DefaultLocaleHelper {

    /**
     * Default locale parameter.
     */
    private static final String P_DEFAULT_LOCALE = "leselect.locale"; //$NON-NLS-1$

    /**
     * The default locale (already set internal locale conform).
     */
    private static final Locale DEFAULTLOCALE;

    static {
        // Get leselect locale parameter
        final CoreInstallParameters params = CoreInstallParameters.getInstance();
        String localeCode = params.getString(P_DEFAULT_LOCALE);

        // An unsupported configured value falls back to the parameter's declared default, with a
        // warning.
        if (!LocaleHelper.supportsLocale(localeCode)) {
            final String localeDefault = params.getDefaultValue(P_DEFAULT_LOCALE);
            TraceLog.Warning("Value for " + P_DEFAULT_LOCALE + " is not supported: " + localeCode + ". Use "
                    + localeDefault + " instead.");
            localeCode = localeDefault;
        }
        // The code is normalized after the fallback, so the default value is normalized too.
        localeCode = LocaleHelper.getNormalizedLocaleCode(localeCode);

        // Computed once when the class loads; later changes to the parameter have no effect.
        DEFAULTLOCALE = LocaleHelper.getLocale(localeCode);
    }

    /**
     * Returns the default locale.
     * 
     * @return default locale
     */
    public static final Locale getDefaultLocale() {
        return DEFAULTLOCALE;
    }
}
