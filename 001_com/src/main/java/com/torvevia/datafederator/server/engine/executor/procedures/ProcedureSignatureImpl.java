package com.torvevia.datafederator.server.engine.executor.procedures;

import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * This class holds all the signatures for a given procedure.
 */
public class ProcedureSignatureImpl implements ProcedureSignature {

  // Procedure name.
  private String procedureName;

  // Parameters types, set null if no param.
  private int[] parametersTypes;

  // Types of output columns.
  private int[] outputTypes;

  // Names of output columns : used for display.
  private String[] outputNames;

  // Sizes of output columns : used for display.
  private int[] outputSizes;

  // Scales of output columns : used for display.
  private int[] outputScales;

  // Precisions of output columns : used for display,
  private int[] outputPrecisions;

  /**
   * Creates a procedure signature given all the necessary internal.
   *
   * @param procedureName   the procedure name.
   * @param parametersTypes the parameters types.
   * @param outputTypes     the columns output types.
   * @param outputNames     the columns output names.
   */
  public ProcedureSignatureImpl(String procedureName, int[] parametersTypes, int[] outputTypes, String[] outputNames) {
    this.procedureName = procedureName;
    this.parametersTypes = parametersTypes;
    this.outputTypes = outputTypes;
    this.outputNames = outputNames;
    this.outputSizes = new int[outputTypes.length];
    this.outputScales = new int[outputTypes.length];
    this.outputPrecisions = new int[outputTypes.length];

    // Sizes, scales and precisions are derived from the type alone, with -1 passed as the second
    // argument each time.
    for (int i = 0; i < outputTypes.length; i++) {
      this.outputSizes[i] = LSJdbcHelper.wrapperTypeColumnDisplaySize(outputTypes[i], -1); // Use of READ WRITE unknown
      this.outputScales[i] = LSJdbcHelper.wrapperTypeScale(outputTypes[i], -1); // Use of READ WRITE unknown
      this.outputPrecisions[i] = LSJdbcHelper.wrapperTypePrecision(outputTypes[i], -1); // Use of READ WRITE unknown
    }
  }

  /**
   * The arrays are stored as given; all should have the same length as outputTypes, or the getters
   * throw on the shorter ones.
   */
  public ProcedureSignatureImpl(String procedureName, int[] parametersTypes, int[] outputTypes,
                                String[] outputNames, int[] outputSizes, int[] outputScales, int[] outputPrecision) {
    this.procedureName = procedureName;
    this.parametersTypes = parametersTypes;
    this.outputTypes = outputTypes;
    this.outputNames = outputNames;
    this.outputSizes = outputSizes;
    this.outputScales = outputScales;
    this.outputPrecisions = outputPrecision;
  }

  /**
   * Returns the procedure name.
   *
   * @return the procedure name.
   */
  public String getProcedureName() {
    return this.procedureName;
  }

  /**
   * Returns the parameters types expected by this procedure as implies by the signature. Set to null if no parameters
   * should be forwarded
   *
   * @return the parameters types expected by this procedure as implies by the signature.
   */
  public int[] getParameterTypes() {
    return this.parametersTypes;
  }

  /**
   * Returns the proper xAST method signature sctring of this procedure.
   *
   * @return the proper xAST method sinature sctring of this procedure.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.procedureName);
    // parametersTypes may be null when there are no params, as the field comment says; for example "myProc" with
    // INTEGER and STRING params prints "myProc INTEGER, STRING".
    if (this.parametersTypes != null && this.parametersTypes.length > 0) {
      sb.append(" ");
      for (int i = 0; i < this.parametersTypes.length; i++) {
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(WrapperTypes.typeName(this.parametersTypes[i]));
      }
    }

    return sb.toString();
  }

  public String getOutputName(int index) {
    return this.outputNames[index];
  }


  public int getOutputType(int index) {
    return this.outputTypes[index];
  }


  public int getOutputColumnCount() {
    // Counted from outputNames, so outputNames and outputTypes must have the same length.
    return this.outputNames.length;
  }


  public int[] getOutputTypes() {
    return this.outputTypes;
  }


  public int getOutputColumnSize(int index) {
    return this.outputSizes[index];
  }


  public int getOutputColumnPrecision(int index) {
    return this.outputPrecisions[index];
  }


  public int getOutputColumnScale(int index) {
    return this.outputScales[index];
  }

  public int[] getOutputScales() {
    return this.outputScales;
  }

  public int[] getOutputSizes() {
    return this.outputSizes;
  }
}
