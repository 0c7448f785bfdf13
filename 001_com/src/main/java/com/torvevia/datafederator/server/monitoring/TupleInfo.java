package com.torvevia.datafederator.server.monitoring;

/**
 * The values (as text) of one tuple of parameters, described by a schema, as kept for monitoring.
 */
public class TupleInfo {

    private final SchemaInfo schema;

    private final String[] values;

    /**
     * The array is sized once from the schema and its entries are null until set. Indexes run from
     * 0 to size - 1; anything else throws ArrayIndexOutOfBoundsException.
     */
    public TupleInfo(SchemaInfo schema) {
        this.schema = schema;
        this.values = new String[schema.getSize()];
    }

    public void setValue(int index, String value) {
        values[index] = value;
    }

    public String getValue(int index) {
        return values[index];
    }

    public SchemaInfo getSchema() {
        return schema;
    }

    /** The values separated by commas, a null value written NULL. */
    public String toString() {
        // For the values "a", null and "b" this gives a,NULL,b.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(values[i] == null ? "NULL" : values[i]);
        }
        return sb.toString();
    }
}
