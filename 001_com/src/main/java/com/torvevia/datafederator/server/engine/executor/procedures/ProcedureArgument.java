package com.torvevia.datafederator.server.engine.executor.procedures;

import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;

/**
 * Used to represent an argument when calling a stored procedure.
 * 
 * 
 */
public interface ProcedureArgument {

  /**
   * Type of this argument as described in {@link WrapperTypes}.
   */
  public int getType();

  /**
   * This argument as a String.
   */
  public String stringValue();

  /**
   * This argument as a int.
   */
  public int intValue() throws LeSelectConversionException;

  /**
   * This argument as a long.
   */
  public long longValue() throws LeSelectConversionException;

  /**
   * This argument as a double.
   */
  public double doubleValue() throws LeSelectConversionException;

  /**
   * This argument as a boolean.
   */
  public boolean booleanValue() throws LeSelectConversionException;

  /**
   * Indicate whether this argument is NULL.
   */
  public boolean isNull();

}
