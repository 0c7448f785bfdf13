package com.torvevia.datafederator.server.engine.executor.procedures;

/**
 * Exception thrown when a procedure does not support the requested signature.
 *
 */
public class ProcedureSignatureNotSupportedException extends Exception {

  private String routineName;

  private String signatureKey;


  /**
   * Constructor
   * @param rtName        the routine name
   * @param signatureKey  the signature we were asked to give back prepared statemnet for
   */
  public ProcedureSignatureNotSupportedException(String rtName, String signatureKey) {
    // The message shows only the signature key; the routine name is kept for getRoutineName.
    super("Unsupported signature: " + signatureKey);
    this.routineName = rtName;
    this.signatureKey = signatureKey;
  }

  public String getSignatureKey() {
    return this.signatureKey;
  }

  public String getRoutineName() {
    return this.routineName;
  }

}
