/*
 * Fixes the category formatter to a comma separator, a backslash escape and normalization on.
 */
package com.torvevia.datafederator.server.util.monitoring.format;

public class CsvCategoryFormatter extends CategoryFormatter implements SpecialCharacter {

    public CsvCategoryFormatter() {
        super(',', '\\', true);
    }

}
