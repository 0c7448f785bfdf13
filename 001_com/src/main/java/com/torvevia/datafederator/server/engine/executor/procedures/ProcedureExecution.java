package com.torvevia.datafederator.server.engine.executor.procedures;

import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * This interface models an instance of a procedure execution. This interface defines what could be an instance
 * of a procedure, in particular : how to get next available output and how to access it. As well as how to close
 * and cancel the instance.
 */
public interface ProcedureExecution {

  /**
   * Returns the instance name.
   *
   * @return the instance name.
   */
  String getName();

  /**
   * Returns the next available row of the procedure.
   *
   * @return the next available row of the procedure.
   * @throws LeSelectException on error.
   */
  boolean next() throws LeSelectException;


  /**
   * Returns all the value holders of the outputs of this procedure.
   *
   * @return the value holders of the outputs of this procedure.
   */
  ValueHolder[] getOutputHolders() throws LeSelectException;

  /**
   * Request the current instance to be cancelled. To attempt to cancel is the responsibility of the instance.
   */
  void cancel();

  /**
   * Close an instance.
   */
  void close();

  /**
   * Get the signature (inputs/outputs) this instance runs/retrieves.
   *
   * @return the signature (inputs/outputs) this instance runs/retrieves.
   */
  ProcedureSignature getSignature();
}
