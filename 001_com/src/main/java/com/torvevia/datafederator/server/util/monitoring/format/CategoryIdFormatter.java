/*
 * Joins a CategoryId's elements with the separator and puts none after the last element.
 */
package com.torvevia.datafederator.server.util.monitoring.format;

import com.torvevia.datafederator.server.util.monitoring.CategoryId;

public class CategoryIdFormatter implements Formatter<CategoryId> {

    private char separator;

    CategoryIdFormatter(char separator) {
        this.separator = separator;
    }

    public String format(CategoryId id) {
        StringBuilder sb = new StringBuilder();
        // Elements 3 and 7 with '.' give "3.7": the loop writes "3." and the final element is
        // appended after it, so no separator trails.
        for (int i = 0; i < id.getLength() - 1; i++) {
            sb.append(id.getElement(i));
            sb.append(this.separator);
        }
        sb.append(id.getElement(id.getLength() - 1));
        return sb.toString();
    }
}
