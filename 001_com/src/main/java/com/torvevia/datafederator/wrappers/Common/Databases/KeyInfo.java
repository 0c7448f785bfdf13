/*
 * Holds one key's name, whether it is the primary key, and its column names in the order
 * addColumnName adds them.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import java.util.ArrayList;
import java.util.List;

public class KeyInfo
{

  private List<String>   columnNames = new ArrayList<String>();

  private String key;
  
  private boolean primary;

  public KeyInfo(
    String key,
    boolean isPrimary)
  {
    this.key = key;
    this.primary = isPrimary;
  }

  /**
   * Returns the live list rather than a copy, so a caller's changes show up in this key.
   */
  public List getColumnNames()
  {

    return columnNames;
  }

  public String getKeyName()
  {
    return key;
  }
  
  public boolean isPrimary()
  {

    return primary;
  }

  public void addColumnName(
    String columnName)
  {
    columnNames.add(columnName);
  }
}
