package com.torvevia.datafederator.server.engine.request.parser;

/**
 * One item of a statistics command, as RequestParser reads it: the name parts {catalog, schema,
 * table, column or null[, secondary column]} and the value given after "=", or null.
 */
public class NameValuePair {

    private final String[] name;

    private final String value;

    public NameValuePair(String[] name, String value) {
        // Kept as given, not copied; there are 4 parts, or 5 with a secondary column, and the
        // column part may be null.
        this.name = name;
        this.value = value;
    }

    public String[] getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
