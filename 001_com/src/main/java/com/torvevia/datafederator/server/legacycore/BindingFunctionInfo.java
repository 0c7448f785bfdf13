/*
 * Read-only view of a table name, a column name and a formula.
 */
package com.torvevia.datafederator.server.legacycore;

public interface BindingFunctionInfo {

   public String getTableName();

   public String getColumnName();

   public String getFormula();
}
