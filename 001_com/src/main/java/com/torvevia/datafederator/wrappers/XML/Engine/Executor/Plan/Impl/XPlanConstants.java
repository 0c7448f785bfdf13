/*
 * Names and codes shared by code that builds and reads XPlan DOM trees: element and attribute
 * names, separators for scan bindings and projected column lists, and integer node type codes from
 * 1 to 10.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

/**
 * List of constants used for XPlan.
 * 
 */
public class XPlanConstants {
  // special characters used in scan bindings
  public final static String SCAN_BINDING_SEPARATOR =  ";";
  /**
   * Separator between projected column entries, next to the separator used inside scan bindings.
   */
  public final static String PROJECT_COLUMNS_SEPARATOR =  ":";
  
  // Well-known strings
  public final static String XPLAN_BOUND_VARIABLE_ELEMENT =  "boundVariable";
  /**
   * The tag "column" is shared with XPLAN_PROJECT_COLUMN_ELEMENT, so variable and projected column
   * elements cannot be told apart by tag name alone.
   */
  public final static String XPLAN_VARIABLE_ELEMENT =  "column";
  public final static String XPLAN_VARIABLE_NAME_ATTRIBUTE =  "name";
  public final static String XPLAN_BOUND_VARIABLE_NAME_ATTRIBUTE =  "name";
  public final static String XPLAN_SCAN_ELEMENT =  "scan";
  public final static String XPLAN_BINDINGS_ELEMENT =  "bindings";
  /**
   * "columns" is used both as this attribute name and as the XPLAN_PROJECT_COLUMNS_ELEMENT tag.
   */
  public final static String XPLAN_PROJECT_COLUMNS_ATTRIBUTE =  "columns";
  public final static String XPLAN_PLAN_ELEMENT =  "plan";
  public final static String XPLAN_PROJECT_ELEMENT =  "project";
  public final static String XPLAN_JOIN_ELEMENT =  "sjoin";
  public final static String XPLAN_LOJ_ELEMENT =  "sloj";
  public final static String XPLAN_PROJECT_COLUMNS_ELEMENT =  "columns";
  public final static String XPLAN_PROJECT_COLUMN_ELEMENT =  "column";
  public final static String XPLAN_PROJECT_COLUMN_NAME_ATTRIBUTE =  "name";
  public final static String XPLAN_TABLE_NAME_ATTRIBUTE = "table";
  public final static String XPLAN_EQUALITY_ELEMENT =  "equality";
  
  // Well-known DOM/XPlan node types
  public final static int XPLAN_PLAN_TYPE =  1;
  public final static int XPLAN_PROJECT_TYPE =  2;
  public final static int XPLAN_SCAN_TYPE =  3;
  public final static int XPLAN_JOIN_TYPE =  4;
  public final static int XPLAN_LOJ_TYPE =  5;
  public final static int XPLAN_BINDINGS_TYPE =  6;
  public final static int XPLAN_BOUNDVARIABLE_TYPE =  7;
  public final static int XPLAN_PROJECT_COLUMNS_TYPE =  8;
  public final static int XPLAN_PROJECT_COLUMN_TYPE =  9;
  public final static int XPLAN_EQUALITY_COLUMN_TYPE =  10;

}
