package com.torvevia.datafederator.server.engine.executor.procedures;

/**
 * Exception thrown by datamart when procedure lookup by name was not successful
 *
 */
public class ProcedureNotFoundException extends Exception {
  private String procedureName;

  /**
   * The message carries the name; getprocedureName returns it unchanged for callers that need it
   * alone.
   */
  public ProcedureNotFoundException(String prName) {
    super("procedure not found: " + prName);
    this.procedureName = prName;
  }


  public String getprocedureName() {
    return this.procedureName;
  }
}
