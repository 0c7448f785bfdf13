/*
 * Exposes a table's name, description and type (TABLE or VIEW), read-only.
 */
package com.torvevia.datafederator.sourcedefiner;

public interface TableMetadata {
    public String getName();

    public String getDescription();

    public TableType getTableType();
}
