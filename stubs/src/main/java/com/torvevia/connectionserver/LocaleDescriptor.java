/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   the data locale given to a job. */
package com.torvevia.connectionserver;

import java.util.Locale;

public class LocaleDescriptor {
    private final Locale locale;

    public LocaleDescriptor(Locale locale) {
        this.locale = locale;
    }
}
