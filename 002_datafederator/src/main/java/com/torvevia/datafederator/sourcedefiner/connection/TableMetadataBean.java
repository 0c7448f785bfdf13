package com.torvevia.datafederator.sourcedefiner.connection;

import com.torvevia.datafederator.sourcedefiner.TableMetadata;
import com.torvevia.datafederator.sourcedefiner.TableType;

/**
 * Table name, type and description as listed by the query server.
 */
public class TableMetadataBean implements TableMetadata {

    private String name;

    private String type;

    private String description;

    /**
     * No argument is checked. Null values are stored and returned as given.
     */
    public TableMetadataBean(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** null when the listed type is neither TABLE nor VIEW. */
    public TableType getTableType() {
        // The raw type string is kept and converted on every call, not at construction.
        return TableType.createFromString(type);
    }
}
