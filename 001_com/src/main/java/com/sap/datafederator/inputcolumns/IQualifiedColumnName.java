/*
 * Read-only pair of an alias and a column name.
 */
package com.sap.datafederator.inputcolumns;

public interface IQualifiedColumnName {
    
    String getAlias();
    
    String getColumnName();
    
}
