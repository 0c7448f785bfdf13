/*
 * Holds one result row as an array of Column objects and answers value, null flag and name by
 * 0-based position; a null array reports zero columns.
 */
package com.torvevia.datafederator.sourcedefiner.connection;

public class Tuple {
  private Column[] columns;

  public Tuple(Column[] values) {
    this.columns = values;
  }

  public int getNbColumns() {
    return columns == null ? 0 : columns.length;
  }

  public Column[] getColumns() {
    return columns;
  }

  public Object getValue(int pos) {
    return columns[pos].getValue();
  }

  public boolean isNull(int pos) {
    return columns[pos].isNull();
  }

  public String getName(int pos) {
    return columns[pos].getName();
  }

}
