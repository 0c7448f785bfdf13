package com.torvevia.datafederator.server.engine.executor.procedures;

/**
 * According to how a procedure is defined by the executor, namely the catalog, this interface defines all the
 * signatures it supports. A signature is defined by an array of types and associated to a procedure oids.
 */
public interface ProcedureSignature {

  // -----------------------------------------------------------------------------------------------------------
  // Constants
  // -----------------------------------------------------------------------------------------------------------
  /**
   * Default value size for outputs of type STRING.
   */
  static final int DEFAULT_OUTPUT_SIZE = 25;
  // -----------------------------------------------------------------------------------------------------------
  // ProcedureSignature Core interface
  // -----------------------------------------------------------------------------------------------------------

  /**
   * Returns the procedure name.
   *
   * @return the procedure name.
   */
  String getProcedureName();

  /**
   * Returns the parameters types expected by this procedure as implies by the signature corresponding type.
   *
   * @return the parameters types expected by this procedure as implies by the signature corresponding types.
   */
  int[] getParameterTypes();

  //------------------------------------------------------------------------------------
  // Outputs
  //------------------------------------------------------------------------------------

  /**
   * Returns all the outputs(one or more) the procedure will yield to the end-user.
   *
   * @return all the outputs(one or more) the procedure will return to the end-user.
   */
  int[] getOutputTypes();

  /**
   * Returns the output type of the given column.
   *
   * @return the output type of the given column.
   */
  int getOutputType(int columnIndex);

  /**
   * Returns a name for a column output.
   *
   * @return a name for a column output
   */
  String getOutputName(int columnIndex);

  /**
   * Returns the number of columns this procedure yields as outputs.
   *
   * @return the number of columns this procedure yields as output.
   */
  int getOutputColumnCount();

  /**
   * Display size for the column; the same value as getOutputSizes()[columnIndex].
   */
  int getOutputColumnSize(int columnIndex);

  int getOutputColumnScale(int columnIndex);

  int getOutputColumnPrecision(int outputColumnIndex);

  /**
   * Index-aligned with getOutputTypes; callers should not assume a copy is returned.
   */
  int[] getOutputScales();

  int[] getOutputSizes();
}
