/*
 * Turns a column reference into display text; a locale can be supplied.
 */
package com.sap.datafederator.analyzer.tree;

import java.util.Locale;

public interface ColumnRefRenderer
{
    String render(ColumnRef ref);

    void setLocale(Locale userLocale);

}
