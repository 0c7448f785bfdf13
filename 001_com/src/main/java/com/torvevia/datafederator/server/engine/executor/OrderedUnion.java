/*
 * Merges the already-sorted row streams of several child plans into one sorted stream.
 * openInternal starts one thread per child to open it. Each thread records any failure in
 * exceptions and increments nbSubmitted under this node's monitor. The first nextInternal waits
 * until every child has reported, then rethrows the first failure. Each child's current row lives
 * in its own slice of inputVariables. nextInternal picks the child whose row ranks first under
 * ValueHolder.compare, copies that row into outputVar and advances that child, or with distinct
 * set, every child holding an equal key. nextEnv tracks which children still have rows, and
 * closeInternal resets the state so the node can be opened again.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.torvevia.datafederator.wrappers.Common.DSRPassportHelper;
import com.sap.tracelog.Context;
import com.sap.tracelog.Scope;
import com.sap.tracelog.TraceLog;

import java.util.Arrays;

/**
 * OrderedUnion.java
 * This class implements the union node.
 * This class is responsible of the union of multiple queryplans taking advantage of orders in inputs of its children.
 * The children are opened in parallel, each in its own thread.
 */
public final class OrderedUnion extends ExecutableNode {
  private boolean distinct = false;
  private static final int STATE_INIT = 1;
  private static final int STATE_NEXT = 2;
  private static final int STATE_END = 3;
  private ExecutableNode env [];
  /**
   * True while child i still holds an unconsumed current row. It becomes false once the child is
   * exhausted and closed.
   */
  private boolean nextEnv [] = null;
  private int currentOperand; //Input plan used by the last nextInternal call
  private int state; // One of STATE_*
  private int nbSubmitted = 0;// Guarded by this; incremented by each SubmitParallel once its input is opened
  /**
   * Indexed by child. Each worker thread writes only its own slot, and nextInternal reads the
   * array only after all workers have reported.
   */
  private LeSelectException exceptions []; // array of exceptions when opening inputs
  private ValueHolder outputVar [];
  private int columnsIndex [];
  private boolean columnsOrder [];
  private int comparingTypes [];
  private Collation[] comparingCollations = null;


  /**
   * comparingTypes[i] is the result type of key column cIndex[i]; for example, cIndex {2,0} with
   * resultTypes {t0,t1,t2} gives {t2,t0}.
   */
  OrderedUnion(int id, QueryPlan qpv [], int cIndex [], boolean cOrder [], boolean pDistinct,
               int resultTypes [], Collation[] cCollations, int[] columnsToRetain, ServerQueryContext queryContext) throws LeSelectException {
    super(id, queryContext);
    env = new ExecutableNode [qpv.length];
    nextEnv = new boolean [env.length];
    Arrays.fill(nextEnv, true);
    columnsIndex = cIndex;
    columnsOrder = cOrder;
    distinct = pDistinct;
    comparingCollations = cCollations;
    comparingTypes = new int [cIndex.length];
    for (int i = 0; i < comparingTypes.length; i++) {
      comparingTypes [i] = resultTypes [cIndex [i]];
    }
    for (int i = 0; i < qpv.length; i++) {
      env [i] = (ExecutableNode)qpv [i];
    }
    setInputVariables(env);
    // Row width comes from the first child. The slice offsets i * outputVar.length only line up if
    // every child has this same column count.
    outputVar = new ValueHolder [env [0].getOutputColumns()];
    for (int i = 0; i < resultTypes.length; i++) {
      outputVar [i] = ValueHolder.createValueHolder(resultTypes [i]);
    }
    setOutputVariables(outputVar, columnsToRetain);
  }

  /**
   * Children open asynchronously, so this returns before they are ready; nextInternal is what
   * waits for them.
   */
  protected void openInternal() throws LeSelectException {
    currentOperand = 0;
    state = STATE_INIT;
    exceptions = new LeSelectException [env.length];
    for (int i = 0; i < env.length; i++) {
      SubmitParallel submit = new SubmitParallel(i, env [i], queryContext);
      Thread sp = new Thread(submit);
      sp.setName(submit.getName());
      sp.start();
    }
  }

  protected boolean nextInternal() throws LeSelectException {
    if (state == STATE_INIT) {
        // The loop re-checks the count after each wakeup. An interruption is swallowed and the
        // wait continues until all workers have reported.
        synchronized (this) {
        while (nbSubmitted != env.length) {
          //not all executes finished
          try {
            wait();
          } catch (InterruptedException e) { /*ignored InterruptedException*/ }
        }
      }
      // Only the first failure in child order is thrown; any later ones are dropped.
      for (int i = 0; i < env.length; i++) {
        if (exceptions [i] != null) {
          throw exceptions [i];
        }
      }
      // Primes each child with its first row so every slice holds a candidate. Children that are
      // empty are closed at once.
      for (int k = 0; k < env.length; k++) {
        if (!env [k].next()) {
          nextEnv [k] = false;
          env [k].close();
        }
      }
      state  = STATE_NEXT;
    }
    if (state == STATE_END) {
      return false;
    }
    // The lowest-index live child is the starting candidate; -1 means every child is exhausted.
    currentOperand = -1;
    for (int i = 0; i < env.length; i++) {
      if (nextEnv [i]) {
        currentOperand = i;
        break;
      }
    }
    if (currentOperand == -1) {
      state = STATE_END;
      return false;
    }
    // The strict > keeps the earlier child on ties, so rows with equal keys come out in child
    // order.
    for (int i = currentOperand + 1; i < env.length; i++) {
      if (nextEnv [i]) {
        if (ValueHolder.compare(inputVariables, currentOperand * outputVar.length, i * outputVar.length,
                                columnsIndex, columnsOrder, comparingTypes, comparingCollations) > 0) {
          currentOperand = i;
        }
      }
    }
    // The row must be copied before any child advances, because next() overwrites that child's
    // slice.
    for (int j = 0; j < outputVar.length; j++) {
      outputVar [j].setFrom(inputVariables [j + currentOperand * outputVar.length]);
    }
    // Every live child, including the chosen one, skips all rows whose key equals the emitted row.
    // This relies on sorted inputs keeping duplicates adjacent. Example: A=[1,1,2] and B=[1,3]
    // emit 1, after which A sits on 2 and B on 3, so the next call emits 2.
    if (distinct) {
      // We need to avoid duplicates for the union output
      for (int i = 0; i < env.length; i++) {
        if (nextEnv [i]) {
          while (nextEnv[i] && (ValueHolder.compare(inputVariables, i * outputVar.length, outputVar, 0,
                                              columnsIndex, columnsOrder, comparingTypes, comparingCollations) == 0)) {
            if (!env [i].next()) {
              nextEnv [i] = false;
              env [i].close();
            }
          }
        }
      }
    } else {
      // In union-all mode only the chosen child advances, so duplicates from other children are
      // emitted on later calls.
      if (!env [currentOperand].next()) {
        nextEnv [currentOperand] = false;
        env [currentOperand].close();
      }
    }
    return true;
  }

  /**
   * exceptions is cleared here; openInternal allocates a fresh array.
   */
  private void reset() {
    Arrays.fill(nextEnv, true);
    currentOperand = 0;
    state = STATE_INIT;
    nbSubmitted = 0;
    exceptions = null;
  }

  /**
   * Children already marked false were closed in nextInternal, so only the live ones are closed
   * here.
   */
  protected void closeInternal() {
    for (int i = 0; i < env.length; i++) {
      if (nextEnv [i]) {
        env [i].close();
      }
    }
    reset();
  }

  /**
   * Cancellation is forwarded to every child, whether exhausted or not.
   */
  protected void cancelInternal() {
    for (int i = 0; i < env.length; i++) {
      env [i].cancel();
    }
  }

  public int getNodeType () {
    return NodeType.ORDERED_UNION;
  }

  /**
   * Each column's size is the maximum across children, for example widths 10 and 25 give 25. The
   * result is cached in outputSizes.
   */
  public int[] getOutputSizes() throws LeSelectException {
    if (outputSizes != null) {
      return outputSizes;
    }
    if (env == null) {
      throw new LeSelectInternalException("Internal error: input plans not set");
    }
    int [] inputSizes = new int [env[0].getOutputColumns()];
    for (int k = 0; k < env.length; k++) {
      Node inputPlan = (Node)env[k];
      int[] sizes = inputPlan.getOutputSizes();
      for (int offset = 0; offset < inputSizes.length; offset++) {
        if (inputSizes[offset] < sizes[offset]) {
          inputSizes[offset] = sizes[offset];
        }
      }
    }
    outputSizes = Node.retainColumns(inputSizes, this.getColumnsToRetain());
    if (TraceLog.S.wouldTrace()) {
      logSize(getClass().getName(), getOutputTypes(), outputSizes);
    }
    return outputSizes;
  }

  /**
   * Each column's scale is the maximum across children, cached in outputScales just like the
   * sizes.
   */
  public int[] getOutputScales() throws LeSelectException {
    if (outputScales != null) {
      return outputScales;
    }
    if (env == null) {
      throw new LeSelectInternalException("Internal error: input plans not set");
    }
    outputScales = new int [getOutputColumns()];
    for (int k = 0; k < env.length; k++) {
      Node inputPlan = (Node)env[k];
      int[] scales = inputPlan.getOutputScales();
      for (int offset = 0; offset < outputScales.length; offset++) {
        if (outputScales[offset] < scales[offset]) {
          outputScales[offset] = scales[offset];
        }
      }
    }
    outputScales = Node.retainColumns(outputScales, this.getColumnsToRetain());
    if (TraceLog.S.wouldTrace()) {
      logScale(getClass().getName(), getOutputTypes(), outputScales);
    }
    return outputScales;
  }

  /**
   * Renders union_distinct or union_all, then each child, then the key list, for example "r0.c2
   * ASC AND r0.c0 DESC".
   */
  protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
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

    if (distinct) {
      outBuffer.append(getOptreeName("union_distinct", displayId));
    } else {
      outBuffer.append(getOptreeName("union_all", displayId));
    }
    outBuffer.append("(");
    outBuffer.append(indentStr);
    for (int i = 0; i < env.length; i++) {
      env[i].toIndentedString(outBuffer, newIndentation, doIndent, displayId);
      outBuffer.append(commaStr);
    }
    for (int i = 0; i < columnsIndex.length; i++) {
      if (i > 0) {
        outBuffer.append(" AND ");
      }
      outBuffer.append("r0.c" + columnsIndex[i]);
      CollationFactory.printCollationParameter(outBuffer, comparingCollations[i]);
      outBuffer.append(" ");
      if (columnsOrder[i]) {
        outBuffer.append("ASC");
      }
      else {
        outBuffer.append("DESC");
      }
    }
    appendColumnsToRetain(outBuffer, commaStr);
    outBuffer.append(")");
  }

  /**
   * Writes this node and an edge to each child, numbering the children after this one. Returns the
   * next unused node number after the whole subtree.
   */
  public int toDotString(StringBuffer sb, int nodeCount) {
    sb.append(nodeCount).append(" [label=\"OrderedUnion\", shape=polygon,sides=4, color=grey, style=filled, peripheries=2, distortion=0.5, fontname=Arial];\n");
    int res = nodeCount + 1;
    for (int i = 0; i < env.length; i++) {
      sb.append(nodeCount).append(" -> ").append(res).append("\n;");
      res =   env[i].toDotString(sb, res);
    }
    return res;
  }

  /**
   * Opens one child in its own thread. The trace step spec is captured in the constructor, which
   * runs in the thread calling openInternal, so the worker's trace is linked to that caller.
   */
  class SubmitParallel implements Runnable {
    private static final String THREAD_NAME = "DF-OrderedUnion";
    private static final String THREAD_DESC = "Executes Union's inputNode in a separate thread";
    private ExecutableNode en;
    private ServerQueryContext qc;
    private int id;
    private Context.AsyncStepSpec tracelogAsyncStepSpec;

    public SubmitParallel(int id, ExecutableNode en, ServerQueryContext qc) {
      this.id = id;
      this.en = en;
      this.qc = qc;
      this.tracelogAsyncStepSpec = Context.Updater.get().makeAsyncStepSpec();
    }

    private String getName() {
      return THREAD_NAME + '[' + id + ']';
    }

    /**
     * The counter is bumped in the finally block, so nextInternal is released even when open
     * throws.
     */
    public void run() {
      Scope.Scoper scoper = null;
      try {
        scoper = TraceLog.S.asyncStep(tracelogAsyncStepSpec, ExecutorExceptionHelper.COMPONENT.toString(), getName()).scope(THREAD_DESC + " (thread #" + id + ")");
        Context.Info localInfo = Context.Info.get();
        TraceLog.S("[Passport] OrderedUnion.SubmitParallel.run - Action of SAP Passport is " + DSRPassportHelper.actionOfPassport(localInfo.passport()));
        en.open();
      } catch (LeSelectException e) {
        // A RuntimeException is wrapped so that nextInternal can rethrow every failure as a
        // LeSelectException.
        exceptions[id] = e;
      } catch (RuntimeException e) {
        exceptions[id] = new LeSelectInternalException(e);
      } finally {
        if (scoper != null) {
          scoper.close();
        }
        // Uses the same monitor nextInternal waits on. Taking it here also makes the
        // exceptions[id] write visible to the waiting thread.
        synchronized (OrderedUnion.this) {
          nbSubmitted = nbSubmitted + 1;
          OrderedUnion.this.notifyAll();
        }
      }
    }
  }

  //~ events
  protected void queueInternal() throws LeSelectException {
    // nothing to do
  }



  /**
   * Reports memory use if any child consumes memory.
   */
  protected boolean doesConsumeMemory() {
    for (int i = 0; i < env.length; i++) {
      if (env[i].doesConsumeMemory()) return true;
    }
    return false;
  }
}
