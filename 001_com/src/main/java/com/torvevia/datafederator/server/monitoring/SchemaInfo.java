/*
 * Describes a schema as two parallel arrays of column names and integer type codes, sized once by
 * the constructor and filled by position through setColumn, plus an optional schema name.
 */
package com.torvevia.datafederator.server.monitoring;

public class SchemaInfo {

    //TODO: Consider replacing with some internal type standard
    String[] colNames;
    int[] colTypes;

    String schemaName ;

    public SchemaInfo(int nbOfColumns) {
        colTypes = new int[nbOfColumns];
        colNames = new String[nbOfColumns];
    }

    /**
     * The index must lie between 0 and size minus one, or the array access throws; a column never
     * set reads back as a null name and type 0.
     */
    public void setColumn(int index, String name, int type) {
        colTypes[index] = type;
        colNames[index] = name;
    }

    public int getSize() {
        return colNames.length;
    }

    public String getColumnName(int index) {
        return colNames[index];
    }

    public int getColumnType(int index) {
        return colTypes[index];
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

}
