/*
 * Answers push-down questions for a database. Collation checks use two flags fixed at construction
 * and also accept the name "binary" in any case. Function checks defer to the Translator's
 * signature test, so what can be pushed depends on that translator.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.wrappers.Common.Translator;

import java.util.Locale;

/**
 * Implement wrapper capabilities for Database Wrapper. This class provides information on procedure capabilities
 */
public class DatabaseCapabilities {

    private Translator translator;

    private boolean compCollationCompatible;
    private boolean sortCollationCompatible;

    public DatabaseCapabilities(Translator translator, boolean compCollationCompatible, boolean sortCollationCompatible) {
        this.translator = translator;

        this.compCollationCompatible = compCollationCompatible;
        this.sortCollationCompatible = sortCollationCompatible;
    }

    /**
     * Analytic functions are never reported as supported at this level.
     */
    public boolean supportsAnalyticFunctions() { return false; }

    public boolean supportsCompCollation( String collationName) {
        return compCollationCompatible || collationName.equalsIgnoreCase("binary");
    }

    public boolean supportsSortCollation( String collationName) {
        return sortCollationCompatible || collationName.equalsIgnoreCase("binary");
    }

    /**
     * Both halves must pass. With the comparison flag false and the sort flag true, the names
     * "BINARY" and "fr" give true, while "fr" and "BINARY" give false. A name is not read when its
     * flag is true.
     */
    public boolean supportsCollations( String compCollationName, String sortCollationName) {
        return (compCollationCompatible || compCollationName.equalsIgnoreCase("binary")) &&
               (sortCollationCompatible || sortCollationName.equalsIgnoreCase("binary"));
    }

    public boolean supportsFunction(String function, int[] argsType) {
        // With no function translator, every function is reported as unsupported rather than
        // causing a failure.
        if (translator == null)
            return false;

        return translator.isSupportedSignature(function, argsType);
    }

    public boolean supportsLocaleSensitiveFunction(String function, int[] argsType, Locale locale) {
        if (translator == null)
            return false;

        return translator.isSupportedSignature(function, argsType, locale);
    }
}
