package com.torvevia.datafederator.sourcedefiner.common;

/**
 * Enum representing a data type.
 */
public enum Type {

  /**
   * Within each constant, the first SQL type is what intValue returns, so DOUBLE reports
   * Types.DOUBLE.
   */
  STRING(
      new int[] {java.sql.Types.VARCHAR}, 
      new String[] {"STRING"}
      ), 
  INTEGER(
      new int[] {java.sql.Types.INTEGER}, 
      new String[] {"INTEGER"}
      ), 
  DOUBLE(
      new int[] {java.sql.Types.DOUBLE, java.sql.Types.FLOAT}, 
      new String[] {"DOUBLE", "FLOAT"}
      ), 
  DECIMAL(
      new int[] {java.sql.Types.DECIMAL}, 
      new String[] {"DECIMAL"}
      ), 
  DATE(
      new int[] {java.sql.Types.DATE}, 
      new String[] {"DATE"}
      ), 
  TIME(
      new int[] {java.sql.Types.TIME}, 
      new String[] {"TIME"}
      ), 
  TIMESTAMP(
      new int[] {java.sql.Types.TIMESTAMP}, 
      new String[] {"TIMESTAMP"}
      ), 
  /**
   * Only Types.BIT maps to BOOLEAN; Types.BOOLEAN is not listed, so it resolves to NULL.
   */
  BOOLEAN(
      new int[] {java.sql.Types.BIT}, 
      new String[] {"BOOLEAN"}
      ), 
  BLOB(
      new int[] {java.sql.Types.BLOB}, 
      new String[] {"BLOB"}
      ), 
  NULL(
      new int[] {java.sql.Types.NULL}, 
      new String[] {"NULL"}
      );

  /** List of the SQL types mapped to the type instance. */
  private int[] sqlTypes;

  /** List of the string types mapped to the type instance. */
  private String[] stringTypes;

  /**
   * Creates a new {@link Type}.
   * 
   * Private accessibility, because all the type instances are
   * defined here
   * 
   * @param sqlTypes Types used by SQL database
   * @param stringTypes Types used by the UI and the XML representation
   */
  private Type(int[] sqlTypes, String[] stringTypes) {
    this.sqlTypes = sqlTypes;
    this.stringTypes = stringTypes;
  }

  /**
   * getting int value of this type.
   * 
   * @return int value of this type so first item of the sqlTypes array
   */
  public int intValue() {
    return sqlTypes[0];
  }

  /**
   * Getting string value of this type.
   * 
   * @return string value of this type 
   */
  public String stringValue() {
    // This returns the enum constant name, not stringTypes, so DOUBLE gives "DOUBLE" and never
    // "FLOAT".
    return this.name();
  }

  /**
   * Retrieve a Type from a generic sql type.
   * 
   * @param type The generic sql data type.
   * @return new Type object.
   */
  public static final Type createFromSqlType(int type) {
    // Lookups scan constants in declaration order, and an unknown code falls back to NULL instead
    // of throwing.
    Type[] allTypes = values();
    for (Type t : allTypes) {
      for (int j = 0; j < t.sqlTypes.length; j++) {
        if (t.sqlTypes[j] == type) {
          return t;
        } 
      }
    }
    return NULL;
  }

  /**
   * Retrieve a type from a string.
   * 
   * @param type Type, coded in a string, to instantiate.
   * @return Type enum for the given type.
   */
  public static final Type createFromString(String type) {
    Type[] allTypes = values();
    for (Type t : allTypes) {
      for (int j = 0; j < t.stringTypes.length; j++) {
        // Matching ignores case, so "float" gives DOUBLE; a null argument matches nothing and
        // yields NULL.
        if (t.stringTypes[j].equalsIgnoreCase(type)) {
          return t;
        } 
      }
    }
    return NULL;
  }



}
