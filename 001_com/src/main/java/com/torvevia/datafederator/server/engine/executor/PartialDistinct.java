package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferFileImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferFileManagerImpl;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

import java.util.TreeSet;

/**
 * PartialDistinct.java
 * This is a special version of DISTINCT for which the number of distinct values is limited to a certain threshold.
 * If this threshold is reached, the operator stops and does not deliver distinct values.
 * It can be used to detect that a plan has too many distinct values, e.g. to avoid a semi-join.
 */
public class PartialDistinct extends BlockingNode {
  /**
   * Stops as soon as more than maxNbDistinctCount distinct keys are found; the caller then reads
   * cardinality -1 and gets no rows.
   */
  private ExecutableNode inputPlan;

  // Column indices of the distinct values in the input plan
  private int []       distinctIndices;
  private Collation[] distinctCollations;
  private int          maxNbDistinctCount;
  private long          distinctCount;
  /** Temporary file to keep the tuples of the distinct values */
  private BufferFileImpl     distinctBufferFile;
  /** File Manager to spill temporary files to disk */
  private BufferFileManager  fileManager;
  /** Schema of the distinct parameters tuples */
  private Schema             distinctSchema;
  /** Values of the distinct parameters */
  private ValueHolder[] distinctHolder;
  private int[] conversionTypes;
  private TreeSet<TupleAddress> distinctAddress;

  public PartialDistinct(int id,
                         QueryPlan inputPlan,
                         int [] groupByIndices,
                         Collation[] groupByCollations,
                         int[] conversionTypes,
                         int [] columnsToRetain,
                         ServerQueryContext queryContext,
                         int maxGroups) throws LeSelectException {
    super(id, queryContext);
    this.distinctIndices = groupByIndices;
    distinctCollations = groupByCollations;
    // Types the comparator uses for the distinct key columns.
    this.conversionTypes = conversionTypes;
    this.inputPlan = (ExecutableNode)inputPlan;
    this.state = STATE.INIT;
    distinctCount = 0;

    ValueHolder[] inputVars = this.inputPlan.getOutputVariables();
    distinctHolder = new ValueHolder[groupByIndices.length];
    for (int i = 0; i < distinctHolder.length; i++) {
      // These holders are shared with the input node, so each input next() updates the key values
      // in place, and getNextTuple reads stored keys back into the same holders.
      distinctHolder[i] = inputVars[groupByIndices[i]];
    }
    this.distinctSchema = new Schema(this.inputPlan.getOutputVariables(),
                                     this.inputPlan.getOutputSizes(),
                                     distinctIndices,
                                     queryContext);

    // Compute limit from available memory
    this.maxNbDistinctCount = computeCardinalityLimit(maxGroups);

    setInputNodes(new Node[] {this.inputPlan});
    setOutputVariables(distinctHolder, columnsToRetain);
  }

  /**
   * The hard limit is how many key tuples fit in the semi-join memory size, e.g. 1,000,000 bytes
   * and 100-byte tuples give 10,000; the caller's limit is used only when it is lower and the
   * limit switch is active.
   */
  private int computeCardinalityLimit(int softLimit) {
    int hardLimit = ExecutorParameters.getSemiJoinDimensionMemorySize() / distinctSchema.getTupleSize();
    if (softLimit < hardLimit && ExecutorParameters.isSemiJoinDimensionLimitActivated()) {
      return softLimit;
    }
    return hardLimit;
  }

  protected void openInternal() throws LeSelectException {
    state = STATE.INIT;
    distinctCount = 0;
    inputPlan.open();
  }

  protected void executeInternal() throws LeSelectException {
    init();
    state = STATE.CONSUME_INPUTS;

    // The whole input is consumed before any output row; at the first key over the limit,
    // resources are freed and state becomes END.
    while (inputPlan.next()) {
      if (isNewDistinctParam()) {
        if ( !installDistinctParam()) {
          // Too large number of distinct values
          distinctCount = -1;
          freeResources();
          return;
        }
      }
    }

    // Switch the buffer from writing to reading from the start for the output phase.
    distinctBufferFile.close();
    distinctBufferFile.openRead();  //opened

    state = STATE.PRODUCE_OUTPUTS;
  }

  /**
   * The INIT case has no break and falls through to PRODUCE_OUTPUTS, so the first call both builds
   * the distinct set and returns its first row.
   */
  protected boolean nextInternal() throws LeSelectException {
    switch (state) {
    case INIT:
      executeInternal();
      // Reached when the limit was exceeded (state END): no rows are produced.
      if (state != STATE.PRODUCE_OUTPUTS) {
        return false;
      }

    case PRODUCE_OUTPUTS:
      return getNextTuple();
    default:
      return false;
    }
  }

  protected void rewindInternal() throws LeSelectException {
    // Only valid after a full build; replays the stored keys without reading the input again.
    distinctBufferFile.reopen();
    state = STATE.PRODUCE_OUTPUTS;
  }

  protected void cancelInternal() {
    inputPlan.cancel();
  }

  protected void closeInternal() {
    freeResources();
    inputPlan.close();
  }

  protected boolean doesConsumeMemory() {
    return inputPlan.doesConsumeMemory();
  }

  public int getNodeType() {
    return NodeType.PARTIAL_DISTINCT;
  }

  public int[] getOutputSizes() throws LeSelectException {
    if (outputSizes != null) {
      return outputSizes;
    }
    if (inputPlan == null) {
      throw new LeSelectInternalException("Internal error: input plans not set");
    }
    int[] inputSizes = inputPlan.getOutputSizes();
    outputSizes = new int[distinctIndices.length];
    for (int i = 0; i < distinctIndices.length; i++) {
      outputSizes[i] = inputSizes[distinctIndices[i]];
    }
    outputSizes = Node.retainColumns(outputSizes, this.getColumnsToRetain());
    if (TraceLog.S.wouldTrace()) {
      logSize(getClass().getName(), getOutputTypes(), outputSizes);
    }
    return outputSizes;
  }

  public int[] getOutputScales() throws LeSelectException {
    if (outputScales != null) {
      return outputScales;
    }
    if (inputPlan == null) {
      throw new LeSelectInternalException("Internal error: input plans not set");
    }
    inputPlan.getOutputSizes(); // Call getOutputSizes to update the Sizes of the input plan even if we are in the trace Scale !
    int[] inputScales = inputPlan.getOutputScales();
    outputScales = new int[distinctIndices.length];
    for (int i = 0; i < distinctIndices.length; i++) {
      outputScales[i] = inputScales[distinctIndices[i]];
    }
    outputScales = Node.retainColumns(outputScales, this.getColumnsToRetain());
    if (TraceLog.S.wouldTrace()) {
      logScale(getClass().getName(), getOutputTypes(), outputScales);
    }
    return outputScales;
  }

  protected void toIndentedString(StringBuffer outBuffer,
                                  int indentation,
                                  boolean doIndent,
                                  boolean displayId) {
    int indexSpaces;
    int newIndentation = indentation + 2;
    StringBuffer indentStr = new StringBuffer();
    if (doIndent) {
      indentStr.append("\n");

      for (indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--) {
        indentStr.append(" ");
      }
    }

    String commaStr;

    if (doIndent) {
      commaStr = "," + indentStr.toString();
    } else {
      commaStr = ", ";
    }

    outBuffer.append(getOptreeName("p_distinct", displayId));

    outBuffer.append("(");
    outBuffer.append(indentStr);
    inputPlan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
    outBuffer.append(commaStr);

    for (int i = 0; i < distinctIndices.length; i++) {
      if (i > 0) {
        outBuffer.append(" AND ");
      }
      outBuffer.append("r0.c" + distinctIndices[i]);
      CollationFactory.printCollationParameter(outBuffer, distinctCollations[i]);
    }

    outBuffer.append(indentStr + ", " + maxNbDistinctCount);

    appendColumnsToRetain(outBuffer, commaStr);

    outBuffer.append(")");
  }

  public int toDotString(StringBuffer sb, int nodeCount) {
    return 0;
  }


  public long getMinMemory() throws LeSelectException {
    return distinctSchema.getMemorySize(1);
  }

  protected void register() throws LeSelectException {
    long mem = ExecutorParameters.getSemiJoinDimensionMemorySize();
    if (mem < getMinMemory()) {
      mem = getMinMemory();
    }
    // The mem value computed above is not used here; the manager gets the configured semi-join
    // memory size as its capacity.
    opManager = new FakeOperatorMemoryManager(ExecutorParameters.getSemiJoinDimensionMemorySize(),
                                              this);
  }

  protected void unregister() {
    opManager = null;
  }

  /**
   * Initialize the memory resources for this operator
   * Allocate new BufferFiles given the memory allowed by the limit
   */
  protected void init() throws LeSelectException {
    register();

    //This comparator uses the array of columns to compare
    ValueHoldersComparator comparator = new ValueHoldersComparator(conversionTypes, distinctCollations);

    distinctAddress = new TreeSet<>(comparator);

    // Take all the pages the memory capacity allows
    fileManager = new BufferFileManagerImpl(opManager, distinctSchema.getNumberOfRealPages(opManager.getMemoryCapacity()), distinctSchema);
    distinctBufferFile = (BufferFileImpl) fileManager.createBufferFile(1);

  }

  /**
   * Check if the current tuple is a new distinct parameter
   * @return true if the current input tuple is not yet in the set
   *         of distinct parameters
   */
  private boolean isNewDistinctParam() throws LeSelectException {
    // Tuples with a null value are skipped
    if (hasNull()) {
      return false;
    }

    // The set holds addresses of stored tuples; lookup compares the current key holders against
    // them through the comparator.
    return !distinctAddress.contains(distinctHolder);
  }

  /**
   * check if the current distinct parameter has a null value
   * @return if a component of the parameter is null
   */
  private boolean hasNull() {
    for (int i=0; i<distinctHolder.length; i++) {
      if(distinctHolder[i].isNull)
        return true;
    }
    return false;
  }

  /**
   * Installs (writes) a new distinct parameter into the current temporary file
   * @return false if there is too many distinct values
   */
  private boolean installDistinctParam() throws LeSelectException {
      // Checked before writing, so at most maxNbDistinctCount keys are stored; the next new key
      // fails.
      if (distinctCount >= maxNbDistinctCount) {
          //Too many distinct values
          return false;
      } else {
          //Write the new distinct parameter at the current end of the file
          //possible to acquire new memory via overflow() and the fileManager.incrementPages();
          if (distinctBufferFile.overflow() && !fileManager.incrementPages(distinctBufferFile)){
            if (!acquireNewPages(fileManager)) {
              return false;
            } else {
              fileManager.incrementPages(distinctBufferFile);
            }
          }
          distinctBufferFile.write(distinctHolder, 0, distinctHolder.length);

          // The address is added only after the write, so it points at the tuple just stored.
          distinctAddress.add(distinctBufferFile.getCurrentTupleAddress(null));
          distinctCount++;
          return true;
      }
  }

  /**
   * Gets the next distinct parameter (tuple)
   * @return false when the file end has been reached.
   *         Values are put into the distinctHolder array
   */
  protected boolean getNextTuple() throws LeSelectException {
    if ( !distinctBufferFile.read(distinctHolder, 0, distinctHolder.length)) {
      //Reach the end of the buffer file
      if (distinctBufferFile.isOnDisk() && distinctBufferFile.load()) {
        //Some values to read
        return getNextTuple();
      } else {
        //End of all files
        return false;
      }
    }
    return true;
  }

  /**
   * Free memory resources (BufferFiles + TreeSet containing distinct param tuples)
   */
  private void freeResources() {
    // Guards a second release: closeInternal may run after executeInternal already freed
    // everything on overflow.
    if (state == STATE.END) {
      return;
    }
    try {
      if (distinctBufferFile != null) {
        distinctBufferFile.freeResources();
      }
      if (fileManager != null) {
        fileManager.free(distinctBufferFile);
      }
    } catch (LeSelectException e) {
      TraceLog.Warning(e, e.getMessage());
    }
    unregister();
    reset();
    state = STATE.END;
  }

  private void reset() {
    distinctAddress = null;
    fileManager = null;
    distinctBufferFile = null;
  }

  /**
   * Get the number of distinct values for this operator.
   * @return the number of distinct values, or -1 while the input is not yet consumed
   *         or when the limit of distinct values was exceeded
   */
  protected long getCardinality() {
    switch (state) {
      case INIT:
      // No count is reported until the input is fully read; after overflow distinctCount is -1, so
      // -1 is returned then as well.
      case CONSUME_INPUTS:
        return -1;
      default:
        return distinctCount;
    }
  }
}
